/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.Adler32;

/**
 * Reads the M3G file format: the file identifier, uncompressed sections checked by Adler-32, the
 * header object and the object types the game's models use. Returns the objects that no other
 * object references.
 */
public class Loader {
    private static final int[] IDENTIFIER = { 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

    private final byte[] data;
    private int pos;
    private final Vector objects = new Vector();
    private final Vector referenced = new Vector();

    private Loader(byte[] data, int pos) {
        this.data = data;
        this.pos = pos;
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (offset + i >= data.length || (data[offset + i] & 0xFF) != IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        try {
            return new Loader(data, offset + IDENTIFIER.length).readSections();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("truncated M3G file");
        } catch (ClassCastException e) {
            throw new IOException("object reference of the wrong type");
        }
    }

    private Object3D[] readSections() throws IOException {
        objects.addElement(null); // index 0 is the null reference
        while (pos < data.length) {
            int start = pos;
            int compression = byte8();
            int total = int32();
            int length = int32();
            // Compressed sections are refused here, unlike the M3G Loader, which inflates
            // zlib-compressed sections.
            if (compression != 0) {
                throw new IOException("compressed sections are not supported");
            }
            Adler32 adler = new Adler32();
            adler.update(data, start, total - 4);
            pos = start + total - 4;
            if ((int) adler.getValue() != int32()) {
                throw new IOException("section checksum mismatch");
            }
            pos = start + 9;
            int end = pos + length;
            while (pos < end) {
                int type = byte8();
                int size = int32();
                int next = pos + size;
                objects.addElement(readObject(type, objects.size() == 1));
                pos = next;
            }
            pos = start + total;
        }
        Vector roots = new Vector();
        for (int i = 1; i < objects.size(); i++) {
            Object o = objects.elementAt(i);
            if (o != null && !referenced.contains(o)) {
                roots.addElement(o);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private Object3D readObject(int type, boolean first) throws IOException {
        if (first != (type == 0)) {
            throw new IOException("the header object must come first, and only there");
        }
        switch (type) {
        case 0:
            if (byte8() != 1 || byte8() != 0) {
                throw new IOException("unsupported M3G version");
            }
            return null;
        case 3: {
            Appearance a = new Appearance();
            readObject3D(a);
            a.setLayer((byte) byte8());
            a.setCompositingMode((CompositingMode) ref());
            ref(); // fog: a Fog object would already have been refused
            a.setPolygonMode((PolygonMode) ref());
            // The material reference is read and dropped, so a loaded Appearance never carries a
            // Material as it would in M3G.
            ref(); // material
            int count = int32();
            for (int i = 0; i < count; i++) {
                a.setTexture(i, (Texture2D) ref());
            }
            return a;
        }
        case 6: {
            CompositingMode c = new CompositingMode();
            readObject3D(c);
            c.setDepthTestEnable(bool());
            c.setDepthWriteEnable(bool());
            // Colour write is read and ignored here; so are the two depth offset floats below,
            // which M3G's CompositingMode would keep.
            bool(); // colour write
            c.setAlphaWriteEnable(bool());
            c.setBlending(byte8());
            c.setAlphaThreshold(byte8() / 255f);
            float32();
            float32();
            return c;
        }
        case 8: {
            PolygonMode p = new PolygonMode();
            readObject3D(p);
            p.setCulling(byte8());
            p.setShading(byte8());
            byte8(); // winding
            bool();
            bool();
            p.setPerspectiveCorrectionEnable(bool());
            return p;
        }
        case 9:
        case 22: {
            Group g = type == 9 ? new Group() : new World();
            readGroup(g);
            if (type == 22) {
                // The World's active camera and background are read and dropped, which M3G would
                // set on the World.
                ref(); // active camera
                ref(); // background
            }
            return g;
        }
        case 10: {
            int userID = objectHeader();
            int format = byte8();
            boolean mutable = bool();
            Image2D image = new Image2D(format, int32(), int32());
            image.setUserID(userID);
            if (!mutable) {
                // Palette and pixel bytes are skipped, so the Image2D keeps only its format and
                // size, unlike M3G, which keeps the pixels.
                pos += int32(); // palette
                pos += int32(); // pixels
            }
            return image;
        }
        case 11: {
            int userID = objectHeader();
            int encoding = byte8();
            int[] indices = null;
            int firstIndex = 0;
            if (encoding < 128) {
                firstIndex = encoding == 0 ? int32() : encoding == 1 ? byte8() : int16();
            } else {
                indices = new int[int32()];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = encoding == 128 ? int32() : encoding == 129 ? byte8() : int16();
                }
            }
            int[] lengths = new int[int32()];
            for (int i = 0; i < lengths.length; i++) {
                lengths[i] = int32();
            }
            TriangleStripArray strips = indices == null ? new TriangleStripArray(firstIndex, lengths) : new TriangleStripArray(indices, lengths);
            strips.setUserID(userID);
            return strips;
        }
        case 14: {
            Mesh m = new Mesh(null, new IndexBuffer[0], new Appearance[0]);
            readNode(m);
            m.vertices = (VertexBuffer) ref();
            int count = int32();
            m.submeshes = new IndexBuffer[count];
            m.appearances = new Appearance[count];
            for (int i = 0; i < count; i++) {
                m.submeshes[i] = (IndexBuffer) ref();
                m.appearances[i] = (Appearance) ref();
            }
            return m;
        }
        case 17: {
            Texture2D t = new Texture2D(null);
            readTransformable(t);
            t.setImage((Image2D) ref());
            pos += 3; // blend colour
            t.setBlending(byte8());
            t.setWrapping(byte8(), byte8());
            pos += 2; // filters
            return t;
        }
        case 20: {
            int userID = objectHeader();
            int size = byte8();
            int components = byte8();
            int encoding = byte8();
            VertexArray array = new VertexArray(int16(), components, size);
            for (int i = 0; i < array.values.length; i++) {
                int value = size == 1 ? (byte) byte8() : (short) int16();
                if (encoding == 1 && i >= components) {
                    value += array.values[i - components];
                }
                array.values[i] = (short) value;
            }
            array.setUserID(userID);
            return array;
        }
        case 21: {
            VertexBuffer b = new VertexBuffer();
            readObject3D(b);
            int rgba = int32();
            b.setDefaultColor((rgba & 0xFF) << 16 | (rgba & 0xFF00) | (rgba >> 16) & 0xFF | (rgba & 0xFF000000));
            VertexArray positions = (VertexArray) ref();
            float[] bias = { float32(), float32(), float32() };
            b.setPositions(positions, float32(), bias);
            // Normals are read and dropped, where M3G's VertexBuffer would keep them.
            ref(); // normals
            b.setColors((VertexArray) ref());
            int units = int32();
            for (int i = 0; i < units; i++) {
                VertexArray coords = (VertexArray) ref();
                float[] texBias = { float32(), float32(), float32() };
                b.setTexCoords(i, coords, float32(), texBias);
            }
            return b;
        }
        default:
            // Object types not handled above, such as cameras, lights, materials and fog, fail
            // here, whereas the M3G Loader reads them.
            throw new IOException("unsupported object type " + type);
        }
    }

    private int objectHeader() throws IOException {
        int userID = int32();
        int tracks = int32();
        for (int i = 0; i < tracks; i++) {
            ref();
        }
        int parameters = int32();
        for (int i = 0; i < parameters; i++) {
            int32();
            pos += int32();
        }
        return userID;
    }

    private void readObject3D(Object3D o) throws IOException {
        o.setUserID(objectHeader());
    }

    private void readTransformable(Transformable t) throws IOException {
        readObject3D(t);
        if (bool()) {
            t.setTranslation(float32(), float32(), float32());
            t.setScale(float32(), float32(), float32());
            t.setOrientation(float32(), float32(), float32(), float32());
        }
        if (bool()) {
            float[] m = new float[16];
            for (int i = 0; i < 16; i++) {
                m[i] = float32();
            }
            Transform transform = new Transform();
            transform.set(m);
            t.setTransform(transform);
        }
    }

    private void readNode(Node n) throws IOException {
        readTransformable(n);
        bool(); // rendering
        bool(); // picking
        n.setAlphaFactor(byte8() / 255f);
        int32(); // scope
        if (bool()) {
            pos += 2;
            ref();
            ref();
        }
    }

    private void readGroup(Group g) throws IOException {
        readNode(g);
        int count = int32();
        for (int i = 0; i < count; i++) {
            g.addChild((Node) ref());
        }
    }

    private Object3D ref() throws IOException {
        int index = int32();
        if (index < 0 || index >= objects.size()) {
            throw new IOException("reference to object " + index + " before it is read");
        }
        Object3D o = (Object3D) objects.elementAt(index);
        if (o != null) {
            referenced.addElement(o);
        }
        return o;
    }

    private boolean bool() throws IOException {
        int b = byte8();
        if (b > 1) {
            throw new IOException("bad boolean");
        }
        return b == 1;
    }

    private int byte8() { return data[pos++] & 0xFF; }

    private int int16() { return byte8() | byte8() << 8; }

    private int int32() { return int16() | int16() << 16; }

    private float float32() { return Float.intBitsToFloat(int32()); }
}
