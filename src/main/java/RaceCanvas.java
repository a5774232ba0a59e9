/*
 * Runs a 3D racing scene on an M3G canvas: it reads a track path, loads models, handles keys,
 * draws the car, riders and nearby track meshes, and resolves car-rider collisions. Control passes
 * through the integer state field. The first paint starts a thread whose run spawns a second
 * thread for loadAssets, while the first thread becomes the main loop; paint shows a loading bar
 * in state 0 or 1 until loadAssets sets 2 (racing) or 10 (fly-through). The loop and paint hand
 * off through waitingForPaint: each iteration calls repaint and waits until paint clears the flag
 * and notifies. In state 2 the car and rider updates run inside paint after drawing, while the
 * loop moves the camera; states 3 and 4 freeze the scene behind a pause menu.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * Implements Runnable so the same run method serves both threads, the game loop and the asset
 * loader, which it tells apart by threadStarted.
 */
public final class RaceCanvas extends Canvas implements Runnable {

    /**
     * The main loop in run repeats while this is true; clearing it ends the loop thread.
     */
    public boolean running = true;
    /**
     * While true the loop still measures frame time but skips every update and repaint; key 0
     * clears it.
     */
    public boolean paused = false;
    /**
     * Segment the car starts on; placeActors also reads the segments before and after it, so it
     * must lie between 1 and segmentCount - 2.
     */
    private int startSegment = 50;
    private boolean skidDrawn = false;

    // Track mesh indices to render for each track segment
    public int[][] sceneryIndices = new int[][]{
        { 6, 19, 20, 7, 21 },
        { 6, 7, 20, 21 },
        { 6, 7, 20, 21 },
        { 6, 7, 20, 21, 22 },
        { 6, 7, 20, 21, 22 },
        { 7, 20, 21, 22, 8 },
        { 7, 8, 21, 22 },
        { 7, 8, 21, 22 },
        { 7, 8, 22, 21 },
        { 7, 8, 22, 23, 9 },
        { 8, 9, 22, 23 },
        { 8, 9, 22, 23 },
        { 8, 9, 22, 23 },
        { 8, 9, 23, 22 },
        { 8, 9, 22, 23 },
        { 8, 9, 23, 24 },
        { 9, 23, 24, 10 },
        { 9, 10, 23, 24 },
        { 9, 10, 23, 24 },
        { 9, 10, 24, 25 },
        { 9, 10, 24, 25 },
        { 10, 24, 25 },
        { 10, 24, 25 },
        { 10, 24, 25 },
        { 10, 25, 11 },
        { 10, 11, 25, 26 },
        { 10, 11, 25, 26 },
        { 10, 11, 25, 26, 27 },
        { 11, 25, 26 },
        { 11, 26, 12 },
        { 11, 26 },
        { 11, 26, 12 },
        { 11, 12, 26, 27 },
        { 11, 12, 26, 27 },
        { 11, 12, 27, 28 },
        { 12, 27, 28 },
        { 12, 27, 28, 13 },
        { 12, 13, 27, 28 },
        { 12, 13, 27, 28 },
        { 12, 13, 28 },
        { 12, 13, 28 },
        { 13, 28, 0, 14 },
        { 0, 13, 14, 28 },
        { 0, 13, 14, 28 },
        { 0, 13, 14, 28, 1 },
        { 0, 1, 13, 14 },
        { 0, 1, 14, 15 },
        { 0, 1, 14, 15 },
        { 0, 1, 14, 15 },
        { 0, 1, 14, 15 },
        { 0, 1, 14, 15 },
        { 0, 1, 15 },
        { 0, 1, 15 },
        { 0, 1, 15, 2 },
        { 1, 2, 15 },
        { 2, 15, 16 },
        { 2, 15, 16, 3 },
        { 2, 15, 16, 3 },
        { 2, 3, 15, 16 },
        { 2, 3, 15, 16 },
        { 2, 3, 15, 16 },
        { 2, 3, 15, 16 },
        { 2, 3, 15, 16, 17 },
        { 2, 3, 16, 17 },
        { 2, 3, 16, 17, 4 },
        { 2, 3, 16, 17 },
        { 2, 3, 4, 16, 17 },
        { 2, 3, 4, 16, 17 },
        { 3, 4, 16, 17 },
        { 3, 16, 17 },
        { 3, 16, 17, 4 },
        { 3, 4, 17 },
        { 3, 4, 17, 18 },
        { 3, 4, 17, 18 },
        { 3, 4, 17, 18 },
        { 4, 17, 18, 3 },
        { 4, 17, 18 },
        { 4, 17, 18, 5, 19 },
        { 4, 5, 17, 18, 19 },
        { 4, 5, 17, 18, 19 },
        { 4, 5, 18, 19 },
        { 4, 5, 18, 19 },
        { 4, 5, 18, 19 },
        { 4, 5, 18, 19 },
        { 5, 18, 19 },
        { 5, 18, 19, 6 },
        { 5, 6, 19, 20 },
        { 5, 6, 19, 20 },
        { 5, 6, 19, 20 },
        { 5, 6, 19, 20 },
        { 5, 6, 19, 20, 7 }
    };

    /**
     * When true, loadAssets starts the camera fly-through (state 10) instead of the race, and
     * initScene keeps an opaque black background, which the fly-through's visibility test compares
     * pixels against.
     */
    private boolean introMode = false;
    /**
     * Segment the fly-through camera is on; run advances it when the projection fraction reaches
     * 1.
     */
    public int currentSegment = 0;
    public Transform viewTransform = new Transform();
    /**
     * Fly-through camera position (x, y, z); y is rewritten each frame as the projected track
     * height plus 2.
     */
    public float[] position = new float[3];
    /**
     * Last result of projectOntoSpline: projected x, y, z and, at index 3, the fraction along the
     * segment. The first fly-through frame replaces it with a four-element array.
     */
    public float[] sample = new float[3];
    /**
     * Fly-through velocity in x and z; position moves by the negated value times timeStep, and run
     * caps its length at maxSpeed.
     */
    public float speedX = 0.0f;
    public float speedZ = 0.0f;
    /**
     * Midpoints of the next two segments, set by updateSegmentEnds; the fly-through looks at the
     * point between them at the current fraction.
     */
    private float segStartX;
    private float segEndX;
    private float segStartY;
    private float segEndY;
    private float segStartZ;
    private float segEndZ;
    private float maxSpeed = 50.0f;
    /**
     * buildGround derives its half-size from this: 400 gives sqrt(400 * 400 / 2) - 20, about 262.8
     * units.
     */
    public float arenaSize = 400.0f;
    /**
     * Quality flags set by the constructor. Here hasSky adds the enclosing mesh and turns off
     * colour clearing, hasSkidMarks creates and draws the SparkEmitter, and translucentGround
     * blends that mesh.
     */
    public boolean hasSky = false;
    public boolean hasHeadlights = false;
    public boolean hasShadows = false;
    public boolean hasWheels = false;
    public boolean hasSkidMarks = false;
    public boolean hasSpoiler = false;
    public boolean hasReflections = false;
    public boolean translucentGround = false;
    /**
     * Children of the loaded track world, indexed by the numbers in sceneryIndices; an entry is
     * null if its child was not a Mesh.
     */
    private Mesh[] trackMeshes;
    public Background background;
    public SparkEmitter skidMarks = null;
    /**
     * When true, run skips jump detection, retargeting and slow motion but still moves the camera.
     */
    public boolean cameraLocked = false;
    /**
     * When true, paint clears the screen to black and centres a viewWidth by viewHeight viewport
     * vertically instead of shaking it.
     */
    private boolean letterboxed = false;
    public Mesh groundMesh = null;
    public Transform groundTransform = new Transform();
    /**
     * Fractions across a segment's two points used by segmentPointAt; a rider's state indexes this
     * array, so it must be 0 to 3.
     */
    public float[] sampleFractions = new float[]{ 0.25f, 0.4f, 0.6f, 0.75f };
    /**
     * Half the number of spline points, since each segment owns two consecutive points.
     */
    public int segmentCount = 0;
    public int randomDelay = 10;
    /**
     * Point that the jump logic in run picks near the next segment, pulled toward the camera by a
     * random blend.
     */
    public float targetX = 0.0f;
    public float targetY = 0.0f;
    public float targetZ = 0.0f;
    /**
     * Set when the fast car rises more than 1 unit above the track; while set, run slows timeStep.
     */
    public boolean jumping = false;
    /**
     * When set and the car is more than sqrt(200), about 14.1 units, from the target in x and z,
     * run picks a new target and clears this.
     */
    public boolean needsRetarget = false;
    /**
     * Left offset of the moving loading bar in an 80-pixel track; it cycles from -20 to 80 so the
     * bar slides in and out, clipped at both ends.
     */
    private int loadingBarX = -20;
    public boolean started = false;
    public boolean canVibrate = true;
    /**
     * Lets run tell the first thread, which becomes the game loop, from the second one it spawns,
     * which loads assets.
     */
    private boolean threadStarted = false;
    /**
     * Handshake between loop and paint: the loop sets it and waits, paint clears it and calls
     * notifyAll, so the loop advances at most one step per painted frame.
     */
    private boolean waitingForPaint = false;
    /**
     * Held keys passed to car.update: 0 up, 1 down, 2 left, 3 right, 4 key 1, 5 key 7.
     */
    private boolean[] keyStates = new boolean[6];
    /**
     * Starts at 0, so the first frame's measured time is the int cast of the full clock value; the
     * clamp in run bounds whatever that gives.
     */
    public long lastFrameTime = 0L;
    private int frameMillis = 0;
    /**
     * Menu input stored by keyPressed in state 4 and handed to the menu by the loop: 1 up, 2 down,
     * 3 select, 0 none.
     */
    private int pendingMenuAction = 0;
    /**
     * Per-frame scale for motion: frame milliseconds times 0.0012, clamped to the range 1e-7 to 2,
     * so a 70 ms frame gives 0.084.
     */
    public float timeStep = 1.0f;
    /**
     * -1 before the first paint, 0 or 1 while loading, 2 racing, 3 capture the scene for the menu,
     * 4 menu shown, 10 fly-through.
     */
    private int state = -1;
    /**
     * Screen-size copy of the last race frame, drawn under the menu in state 4; it exists only
     * while the menu is open.
     */
    private Image menuBuffer = null;
    /**
     * Set by # in state 2 or by choosing Back; the loop turns it into a toggleMenu call in state 2
     * or 4.
     */
    public boolean menuRequested = false;
    private Carousel menu = null;
    public Mesh opponentMesh;
    public HSpeed midlet;
    /**
     * Moving average of frame time weighted 0.05 per new frame; from 70, a 90 ms frame gives 71.
     */
    private float smoothedFrameMillis = 70.0f;
    /**
     * Defaults until the first loading paint reads the real canvas size after full-screen mode is
     * set.
     */
    public int screenWidth = 176;
    public int screenHeight = 208;
    /**
     * Size of the 3D viewport; set equal to the screen size during loading.
     */
    public int viewWidth = 176;
    public int viewHeight = 208;
    public CameraRig cameraRig;
    /**
     * Track path as [axis][point], axis 0 x, 1 y, 2 z; segment s uses points 2s and 2s + 1.
     */
    public float[][] splinePoints;
    public Car car;
    /**
     * One rider per two segments, created in placeActors.
     */
    public Rider[] opponents;
    public int opponentCount;

    /**
     * Quality 0 to 4 picks the detail flags; any other value leaves them all false, as in case 0.
     * Only 3 turns on headlights and only 4 makes the ground translucent. The spline is read here,
     * so segmentCount and the rider array exist before the loader thread runs.
     */
    public RaceCanvas(HSpeed speed, int quality) {
        switch (quality) {
        case 0:
            this.hasSky = false;
            this.hasHeadlights = false;
            this.hasShadows = false;
            this.hasWheels = false;
            this.hasSkidMarks = false;
            this.hasSpoiler = false;
            this.hasReflections = false;
            this.translucentGround = false;
            break;
        case 1:
            this.hasSky = true;
            this.hasHeadlights = false;
            this.hasShadows = false;
            this.hasWheels = true;
            this.hasSkidMarks = true;
            this.hasSpoiler = true;
            this.hasReflections = false;
            this.translucentGround = false;
            break;
        case 2:
            this.hasSky = true;
            this.hasHeadlights = false;
            this.hasShadows = true;
            this.hasWheels = true;
            this.hasSkidMarks = true;
            this.hasSpoiler = true;
            this.hasReflections = true;
            this.translucentGround = false;
            break;
        case 3:
            this.hasSky = true;
            this.hasHeadlights = true;
            this.hasShadows = true;
            this.hasWheels = true;
            this.hasSkidMarks = true;
            this.hasSpoiler = true;
            this.hasReflections = true;
            this.translucentGround = false;
            break;
        case 4:
            this.hasSky = true;
            this.hasHeadlights = false;
            this.hasShadows = false;
            this.hasWheels = true;
            this.hasSkidMarks = true;
            this.hasSpoiler = true;
            this.hasReflections = false;
            this.translucentGround = true;
            break;
        default:
            break;
        }

        this.midlet = speed;
        this.setFullScreenMode(true);
        this.loadSplineData();
    }

    /**
     * Runs on the second thread. Loads rider and track models, builds the scene and actors, then
     * sets state last, so paint and the loop keep showing the loading screen until every object
     * they read exists. Each load failure is only printed, leaving its field null or partly
     * filled.
     */
    private void loadAssets() {
        this.threadStarted = false;
        try {
            // Element 0 of the loaded objects is taken as the rider mesh; its first texture image
            // is swapped for an opaque RGB image.
            this.opponentMesh = (Mesh) Loader.load(this.midlet.readM3GBytes("/w.clss"), 0)[0];
            this.opponentMesh.getAppearance(0).setLayer(20);
            this.opponentMesh.getAppearance(0).getTexture(0).setImage(new Image2D(Image2D.RGB, this.midlet.loadImage("/m.clss")));
        } catch (Exception e) {
            System.out.println("Loader: " + e);
        }

        try {
            // The track file's root is cast to World; each child becomes one track mesh, in child
            // order.
            Group group = (World) Loader.load(this.midlet.readM3GBytes("/t.clss"), 0)[0];
            this.trackMeshes = new Mesh[group.getChildCount()];

            for (int i = 0; i < this.trackMeshes.length; ++i) {
                // A child that is not a Mesh throws on the cast; the error is printed and that
                // entry stays null, while the rest still load.
                try {
                    this.trackMeshes[i] = (Mesh) group.getChild(i);
                } catch (Exception e) {
                    System.out.println("getMap: " + e);
                }
            }

            // On mesh 0, the 0.5 alpha threshold discards texels below half alpha.
            this.trackMeshes[1].getAppearance(0).getTexture(0).setImage(new Image2D(Image2D.RGBA, this.midlet.loadImage("/d.clss")));
            // Both track textures are built as RGBA so their alpha channel is kept for blending
            // and the threshold below.
            this.trackMeshes[0].getAppearance(0).getTexture(0).setImage(new Image2D(Image2D.RGBA, this.midlet.loadImage("/c.clss")));
            this.trackMeshes[0].getAppearance(0).getCompositingMode().setAlphaThreshold(0.5F);
        } catch (Exception e) {
            System.out.println("Loader: " + e);
        }

        HSpeed.pauseBriefly();
        if (this.hasSkidMarks) {
            this.skidMarks = new SparkEmitter(this, 6, 4, 500);
        }

        // initScene must come before placeActors, which positions the cameraRig created there.
        this.initScene();
        this.placeActors();
        HSpeed.pauseBriefly();
        // The fly-through starts at segment 0's midpoint with the look-ahead points computed for
        // segments 1 and 2.
        if (this.introMode) {
            this.position[0] = this.segmentMidpoint(0, 0);
            this.position[1] = this.segmentMidpoint(1, 0);
            this.position[2] = this.segmentMidpoint(2, 0);
            this.updateSegmentEnds();
            this.state = 10;
        } else {
            this.state = 2;
        }
    }

    /**
     * Builds one textured mesh: four vertical sides spanning y from -2 to 2 and a flat square at y
     * = 2, in units of plus or minus 4 scaled by scale / 4. With arenaSize 400, scale is about
     * 262.8, so the square reaches about 262.8 units from the centre and the sides span about 131
     * units above and below it. Culling is off so the faces show from inside.
     */
    private void buildGround() {
        float scale = (float) Math.sqrt(this.arenaSize * this.arenaSize / 2.0F) - 20.0F;
        // Vertices 0-5 and 6-11 are two strips covering the four sides, top and bottom edge
        // alternating; 12-15 and 16-19 are the two halves of the square at y = 2, split at z = 0.
        short[] positions = new short[]{ 4, 2, -4, 4, -2, -4,
                                         -4, 2, -4, -4, -2, -4,
                                         -4, 2, 4, -4, -2, 4,
                                         -4, 2, 4, -4, -2, 4,
                                         4, 2, 4, 4, -2, 4,
                                         4, 2, -4, 4, -2, -4,
                                         -4, 2, 4, 4, 2, 4,
                                         -4, 2, 0, 4, 2, 0,
                                         -4, 2, 0, 4, 2, 0,
                                         -4, 2, -4, 4, 2, -4 };
        // Twenty vertices of three 2-byte components each.
        VertexArray positionArray = new VertexArray(positions.length / 3, 3, 2);
        positionArray.set(0, positions.length / 3, positions);
        VertexBuffer buffer = new VertexBuffer();
        // Scale scale / 4 turns the coordinates of 4 into scale; no bias is applied.
        buffer.setPositions(positionArray, scale / 4.0F, null);
        // Texture coordinates in 1/256 units: the sides use v from 64 to 256 (0.25 to 1.0), the
        // first side strip up to v 160 (0.625) and the second below it; the two top halves share
        // the band v 0 to 64, one on u 128-256 and the other on u 0-128.
        short[] texCoords = new short[]{ 0, 64, 0, 160, 128, 64, 128, 160, 256, 64, 256, 160,
                                         0, 160, 0, 256, 128, 160, 128, 256, 256, 160, 256, 256,
                                         128, 0, 256, 0, 128, 64, 256, 64,
                                         0, 0, 128, 0, 0, 64, 128, 64 };
        VertexArray texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
        texCoordArray.set(0, texCoords.length / 2, texCoords);
        buffer.setTexCoords(0, texCoordArray, 1.0F / 256.0F, null);
        int[] indices = new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
        // Strip lengths must add up to the 20 indices: 6 + 6 + 4 + 4.
        int[] stripLengths = new int[]{ 6, 6, 4, 4 };
        TriangleStripArray strips = new TriangleStripArray(indices, stripLengths);
        Appearance appearance = new Appearance();
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setPerspectiveCorrectionEnable(true);
        polygonMode.setCulling(PolygonMode.CULL_NONE);
        appearance.setPolygonMode(polygonMode);
        CompositingMode compositing = new CompositingMode();
        appearance.setCompositingMode(compositing);

        try {
            // If the image fails to load, the mesh is still built, only without a texture.
            Image2D image = new Image2D(Image2D.RGB, this.midlet.loadImage("/a.clss"));
            Texture2D texture = new Texture2D(image);
            // REPLACE makes the texture colour stand alone, ignoring vertex and lighting colour.
            texture.setBlending(Texture2D.FUNC_REPLACE);
            appearance.setTexture(0, texture);
        } catch (Exception e) {
            System.out.println("qwe " + e);
        }

        this.groundMesh = new Mesh(buffer, strips, appearance);
        // Blending is set after the mesh is built but still takes effect, because the appearance
        // holds this same CompositingMode object. ALPHA is combined here with an alpha factor of
        // 0.3.
        if (this.translucentGround) {
            this.groundMesh.setAlphaFactor(0.3F);
            compositing.setBlending(CompositingMode.ALPHA);
        } else {
            compositing.setBlending(CompositingMode.REPLACE);
        }
    }

    /**
     * Average of the segment's two stored points on one axis: points 10 and 30 give 20.
     */
    public final float segmentMidpoint(int axis, int segment) {
        int index = segment * 2;
        return this.splinePoints[axis][index] + (this.splinePoints[axis][index + 1] - this.splinePoints[axis][index]) / 2.0F;
    }

    /**
     * Point at sampleFractions[fractionIndex] of the way from point 2s to 2s + 1; with points 10
     * and 30 and index 0 (0.25) it gives 15. fractionIndex must be 0 to 3.
     */
    public final float segmentPointAt(int axis, int segment, int fractionIndex) {
        int index = segment * 2;
        return this.splinePoints[axis][index] + (this.splinePoints[axis][index + 1] - this.splinePoints[axis][index]) * this.sampleFractions[fractionIndex];
    }

    /**
     * Same interpolation with a free fraction; run uses 0.1, 0.5 or 0.9 here to choose a lane.
     */
    private float segmentLerp(int axis, int segment, float fraction) {
        int index = segment * 2;
        return this.splinePoints[axis][index] + (this.splinePoints[axis][index + 1] - this.splinePoints[axis][index]) * fraction;
    }

    /**
     * Puts the car at startSegment's midpoint facing the next midpoint, the camera 30 units above
     * the previous midpoint, and spreads riders evenly over the track. Needs the cameraRig from
     * initScene and the spline data.
     */
    private void placeActors() {
        this.car = new Car(this);
        this.car.trackSegment = this.startSegment;
        this.car.setPosition(this.segmentMidpoint(0, this.startSegment)
                           , this.segmentMidpoint(1, this.startSegment)
                           , this.segmentMidpoint(2, this.startSegment));
        // Heading comes from the direction between this midpoint and the next, turned by 90
        // degrees.
        this.car.heading = (float) (MathUtil.atan2(this.segmentMidpoint(2, this.startSegment) - this.segmentMidpoint(2, this.startSegment + 1)
                                             , this.segmentMidpoint(0, this.startSegment) - this.segmentMidpoint(0, this.startSegment + 1)
                                     ) - Math.toRadians(90.0));
        this.cameraRig.setCameraPosition(this.segmentMidpoint(0, this.startSegment - 1)
                                       , this.segmentMidpoint(1, this.startSegment - 1) + 30.0F
                                       , this.segmentMidpoint(2, this.startSegment - 1));

        for (int i = 0; i < this.opponentCount; ++i) {
            this.opponents[i] = new Rider(this);
            this.opponents[i].riderIndex = i;
            // state picks the rider's lane from sampleFractions; states 0 and 1 also reverse its
            // direction.
            this.opponents[i].state = (int) (MathUtil.nextRandom() * 4.0F);
            // Draws one more random value and drops it, which shifts every later random draw.
            MathUtil.nextRandom();
            if (this.opponents[i].state <= 1) {
                this.opponents[i].direction = -1;
            }

            // Even spacing by integer division: 90 segments and 45 riders put rider i on segment
            // 2i.
            this.opponents[i].segmentIndex = i * this.segmentCount / this.opponentCount;
            this.opponents[i].setPosition(this.segmentPointAt(0, i * this.segmentCount / this.opponentCount, this.opponents[i].state)
                                        , this.segmentPointAt(1, i * this.segmentCount / this.opponentCount, this.opponents[i].state)
                                        , this.segmentPointAt(2, i * this.segmentCount / this.opponentCount, this.opponents[i].state));
        }

        // Segments are refreshed only after every rider exists and is placed.
        for (int i = 0; i < this.opponentCount; ++i) {
            this.opponents[i].updateSegment();
        }
    }

    /**
     * Reads /asd.txt as a short count n followed by n floats of x, n of y and n of z, then swaps
     * each point pair. n must be even, since the swap reads point i + 1 for every even i. If
     * reading fails before the array is created, splinePoints stays null and the swap throws.
     */
    private void loadSplineData() {
        InputStream input = this.getClass().getResourceAsStream("/asd.txt");
        DataInputStream stream = new DataInputStream(input);

        try {
            short count = stream.readShort();
            this.splinePoints = new float[3][count];
            for (int axis = 0; axis < 3; ++axis) {
                for (int i = 0; i < count; ++i) {
                    this.splinePoints[axis][i] = stream.readFloat();
                }
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("LoadSpline: " + e);
        }

        // Each segment is stored as a pair of points; swap the two points of every pair
        float[][] swapped = new float[3][this.splinePoints[0].length];
        for (int i = 0; i < this.splinePoints[0].length; i += 2) {
            swapped[0][i] = this.splinePoints[0][i + 1];
            swapped[0][i + 1] = this.splinePoints[0][i];
            swapped[1][i] = this.splinePoints[1][i + 1];
            swapped[1][i + 1] = this.splinePoints[1][i];
            swapped[2][i] = this.splinePoints[2][i + 1];
            swapped[2][i + 1] = this.splinePoints[2][i];
        }

        this.splinePoints = swapped;
        // Each segment owns two points, so 180 points give 90 segments and 45 riders.
        this.segmentCount = this.splinePoints[0].length / 2;
        this.opponents = new Rider[this.segmentCount / 2];
        this.opponentCount = this.opponents.length;
    }

    /**
     * Creates the camera rig at the current view size, and the background. With hasSky the mesh
     * from buildGround encloses the scene and colour clearing is off, so only depth is cleared
     * each frame; otherwise the background clears to a solid colour, with a tiled image when not
     * in intro mode.
     */
    private void initScene() {
        this.cameraRig = new CameraRig(this.viewWidth, this.viewHeight, this);
        this.background = new Background();
        if (this.hasSky) {
            this.buildGround();
            this.background.setColorClearEnable(false);
            return;
        }

        // Intro mode keeps this opaque black, which the visibility test in paint state 10 compares
        // pixels against.
        this.background.setColor(0xFF000000);
        if (!this.introMode) {
            this.background.setColor(0xFF2B311B);

            try {
                Image2D image = new Image2D(Image2D.RGB, this.midlet.loadImage("/v.clss"));
                this.background.setImage(image);
                image.getWidth();
                // The image is cropped to the screen size, repeated horizontally and bordered with
                // the background colour vertically.
                this.background.setCrop(0, 0, this.screenWidth, this.screenHeight);
                this.background.setImageMode(Background.REPEAT, Background.BORDER);
                return;
            } catch (Exception e) {
                System.out.println("Back:" + e);
            }
        }
    }

    /**
     * Keys 0, 3, *, #, 1 and 7 and raw codes -5, -6, -7 are matched as they are. Every other key
     * becomes a game action.
     */
    public final void keyPressed(int key) {
        // Listed keys are matched by code; -6 steers like LEFT, -7 like RIGHT, and -5 selects in
        // the menu.
        if (key != Canvas.KEY_NUM0 && key != Canvas.KEY_NUM3 && key != Canvas.KEY_STAR && key != Canvas.KEY_POUND && key != -6 && key != -7 && key != -5 && key != Canvas.KEY_NUM1 && key != Canvas.KEY_NUM7) {
            key = this.getGameAction(key);
        }

        switch (key) {
        case -7:
        case Canvas.RIGHT:
            // Steering is recorded only while racing.
            if (this.state == 2) {
                this.keyStates[3] = true;
            }
            return;
        case -6:
        case Canvas.LEFT:
            if (this.state == 2) {
                this.keyStates[2] = true;
            }
            return;
        case -5:
            if (this.state == 4) {
                this.pendingMenuAction = 3;
            }
            return;
        // In the menu, up and down move the selection instead of setting the held-key flags.
        case Canvas.UP:
            if (this.state == 4) {
                this.pendingMenuAction = 1;
                return;
            }
            this.keyStates[0] = true;
            return;
        case Canvas.DOWN:
            if (this.state == 4) {
                this.pendingMenuAction = 2;
                return;
            }
            this.keyStates[1] = true;
            return;
        // # opens the menu from the race and clears the four direction flags, so the race resumes
        // with no keys held; in the menu it selects.
        case Canvas.KEY_POUND:
            if (this.state == 2) {
                this.menuRequested = true;
                this.keyStates[0] = false;
                this.keyStates[1] = false;
                this.keyStates[2] = false;
                this.keyStates[3] = false;
                return;
            }
            if (this.state == 4) {
                this.pendingMenuAction = 3;
            }
            return;
        // * steps the camera rig, only while racing.
        case Canvas.KEY_STAR:
            if (this.state == 2) {
                this.cameraRig.advanceStep();
            }
            return;
        // 0 works in every state: it unpauses and cycles the music volume when music exists.
        case Canvas.KEY_NUM0:
            this.paused = false;
            if (this.midlet.music != null) {
                this.midlet.music.cycleVolume();
            }
            return;
        case Canvas.KEY_NUM1:
            if (this.state == 2) {
                this.keyStates[4] = true;
            }
            return;
        case Canvas.KEY_NUM7:
            if (this.state == 2) {
                this.keyStates[5] = true;
            }
            return;
        default:
            return;
        }
    }

    /**
     * Release clears the direction flags in any state. Keys 1 and 7 are matched by code but have
     * no case, so keyStates 4 and 5 are not cleared here; keys 0 and 3 go through getGameAction.
     */
    public final void keyReleased(int key) {
        if (key != Canvas.KEY_STAR && key != Canvas.KEY_POUND && key != -6 && key != -7 && key != -5 && key != Canvas.KEY_NUM1 && key != Canvas.KEY_NUM7) {
            key = this.getGameAction(key);
        }

        switch (key) {
        case -7:
        case Canvas.RIGHT:
            this.keyStates[3] = false;
            return;
        case -6:
        case Canvas.LEFT:
            this.keyStates[2] = false;
            return;
        case Canvas.UP:
            this.keyStates[0] = false;
            return;
        case Canvas.DOWN:
            this.keyStates[1] = false;
            return;
        default:
            return;
        }
    }

    /**
     * Opens the menu from state 2 by allocating the capture buffer and moving to 3, where the next
     * paint renders the scene into it; from 3 or 4 it disposes the menu and buffer and returns to
     * racing. Called only by the loop when menuRequested is set.
     */
    private void toggleMenu() {
        if (this.state == 2) {
            this.menuBuffer = Image.createImage(this.screenWidth, this.screenHeight);
            this.menu = new Carousel(new String[]{"Back", "Exit"}, 2, 0, this.screenWidth, this.screenHeight);
            this.state = 3;
        } else if (this.state == 3 || this.state == 4) {
            this.menuBuffer = null;
            this.menu.dispose();
            this.menu = null;
            HSpeed.pauseBriefly();
            this.state = 2;
        }
    }

    /**
     * Synchronized so the notifyAll at the end is legal and so it runs exclusive of the loop's
     * wait block. Branches on state; every branch ends by releasing the waiting loop.
     */
    public final synchronized void paint(Graphics g) {
        // The first paint blanks the screen, moves to state 0 and starts the thread that runs
        // run().
        if (this.state == -1) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            ++this.state;
            (new Thread(this)).start();
        } else if (this.state != 0 && this.state != 1) {
            if (this.state == 10) {
                // Report which track meshes are visible from the current camera
                for (int mesh = 0; mesh < this.trackMeshes.length; ++mesh) {
                    Image thumb = Image.createImage(20, 20);
                    Graphics thumbGraphics = thumb.getGraphics();
                    Graphics3D g3d = Graphics3D.getInstance();

                    try {
                        g3d.bindTarget(thumbGraphics, true, 0);
                        g3d.setViewport(0, 0, 20, 20);
                        g3d.clear(this.background);
                        g3d.setCamera(this.cameraRig.camera, this.viewTransform);
                        g3d.render(this.trackMeshes[mesh], null);
                    } catch (Exception e) {
                        System.out.println("Paint error: " + e);
                    } finally {
                        g3d.releaseTarget();
                    }

                    // 400 = 20 x 20 pixels.
                    int[] rgb = new int[400];
                    thumb.getRGB(rgb, 0, 20, 0, 0, 20, 20);
                    boolean visible = false;
                    for (int p = 0; p < rgb.length; ++p) {
                        if (rgb[p] != 0xFF000000) {
                            visible = true;
                            break;
                        }
                    }

                    if (visible) {
                        System.out.println(this.currentSegment + " : " + mesh);
                    }
                }
            } else if (this.state == 2) {
                // The loading image is released once, on the first race frame.
                if (this.midlet.image != null) {
                    this.midlet.image = null;
                    HSpeed.pauseBriefly();
                }

                Graphics3D g3d = Graphics3D.getInstance();
                if (this.letterboxed) {
                    g.setColor(0xFF000000);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }

                try {
                    g3d.bindTarget(g, true, 0);
                    if (this.letterboxed) {
                        g3d.setViewport(0, (this.screenHeight - this.viewHeight) / 2, this.viewWidth, this.viewHeight);
                    } else {
                        // Shake shifts the viewport by a negative random offset and enlarges it by
                        // twice that: a draw of 0.37 while skidding gives -3, so the viewport
                        // becomes (-3, -3, w + 6, h + 6); off track only, the factor is 4 instead
                        // of 10.
                        int shake = 0;
                        if (this.car.skidding) {
                            shake = (int) (-MathUtil.nextRandom() * 10.0F);
                        } else if (this.car.offTrack) {
                            shake = (int) (-MathUtil.nextRandom() * 4.0F);
                        }

                        g3d.setViewport(shake, shake, this.viewWidth - shake * 2, this.viewHeight - shake * 2);
                    }

                    g3d.clear(this.background);
                    g3d.setCamera(this.cameraRig.camera, this.cameraRig.cameraTransform);
                    if (this.hasSky) {
                        g3d.render(this.groundMesh, this.groundTransform);
                    }

                    // Only the track meshes listed for the car's current segment are drawn;
                    // car.trackSegment must index a row of sceneryIndices, whose numbers reach 28.
                    for (int i = 0; i < this.sceneryIndices[this.car.trackSegment].length; ++i) {
                        g3d.render(this.trackMeshes[this.sceneryIndices[this.car.trackSegment][i]], null);
                    }

                    // Four shadow copies go at the car's corner transforms only while sliding on
                    // the ground.
                    if (this.car.sliding && !this.car.airborne) {
                        g3d.render(this.car.shadowMesh, this.car.frontLeftCorner);
                        g3d.render(this.car.shadowMesh, this.car.frontRightCorner);
                        g3d.render(this.car.shadowMesh, this.car.rearLeftCorner);
                        g3d.render(this.car.shadowMesh, this.car.rearRightCorner);
                    }

                    for (int i = 0; i < this.opponentCount; ++i) {
                        if (this.opponents[i].active) {
                            g3d.render(this.opponentMesh, this.opponents[i].transform);
                        }
                    }

                    g3d.render(this.car.rootGroup, this.car.worldTransform);
                    if (this.hasSkidMarks) {
                        this.skidMarks.render(g3d);
                    }

                    // The camera rig's overlay mesh is drawn 1 unit in front of the camera, using
                    // a copy of the camera transform so it moves with the view.
                    if (this.cameraRig.shadowVisible) {
                        Transform overlay = new Transform(this.cameraRig.cameraTransform);
                        overlay.postTranslate(0.0F, 0.0F, -1.0F);
                        g3d.render(this.cameraRig.shadowMesh, overlay);
                    }
                } catch (Exception e) {
                    System.out.println("Paint error: " + e);
                } finally {
                    g3d.releaseTarget();
                }

                // Game logic for the car and riders runs here, after the frame is drawn, on the
                // painting thread while the loop waits; it does not run in states 3 and 4, so the
                // race stays frozen under the menu.
                this.updateOpponents(g);
            } else if (this.state == 3) {
                Graphics bufferGraphics = this.menuBuffer.getGraphics();
                Graphics3D g3d = Graphics3D.getInstance();

                try {
                    g3d.bindTarget(bufferGraphics, true, 0);
                    if (this.letterboxed) {
                        g3d.setViewport(0, (this.screenHeight - this.viewHeight) / 2, this.viewWidth, this.viewHeight);
                    } else {
                        int shake = 0;
                        if (this.car.skidding) {
                            shake = (int) (-MathUtil.nextRandom() * 10.0F);
                        } else if (this.car.offTrack) {
                            shake = (int) (-MathUtil.nextRandom() * 4.0F);
                        }

                        g3d.setViewport(shake, shake, this.viewWidth - shake * 2, this.viewHeight - shake * 2);
                    }

                    g3d.clear(this.background);
                    g3d.setCamera(this.cameraRig.camera, this.cameraRig.cameraTransform);
                    if (this.hasSky) {
                        g3d.render(this.groundMesh, this.groundTransform);
                    }

                    for (int i = 0; i < this.sceneryIndices[this.car.trackSegment].length; ++i) {
                        g3d.render(this.trackMeshes[this.sceneryIndices[this.car.trackSegment][i]], null);
                    }

                    if (this.car.sliding && !this.car.airborne) {
                        g3d.render(this.car.shadowMesh, this.car.frontLeftCorner);
                        g3d.render(this.car.shadowMesh, this.car.frontRightCorner);
                        g3d.render(this.car.shadowMesh, this.car.rearLeftCorner);
                        g3d.render(this.car.shadowMesh, this.car.rearRightCorner);
                    }

                    for (int i = 0; i < this.opponentCount; ++i) {
                        if (this.opponents[i].active) {
                            g3d.render(this.opponentMesh, this.opponents[i].transform);
                        }
                    }

                    g3d.render(this.car.rootGroup, this.car.worldTransform);
                    if (this.hasSkidMarks) {
                        this.skidMarks.render(g3d);
                    }

                    if (this.cameraRig.shadowVisible) {
                        Transform overlay = new Transform(this.cameraRig.cameraTransform);
                        overlay.postTranslate(0.0F, 0.0F, -1.0F);
                        g3d.render(this.cameraRig.shadowMesh, overlay);
                    }
                } catch (Exception e) {
                    System.out.println("Paint error: " + e);
                } finally {
                    g3d.releaseTarget();
                }

                this.state = 4;
            } else if (this.state == 4) {
                // The frozen frame is redrawn under the menu on every paint.
                g.drawImage(this.menuBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.menu.paint(g, this.timeStep, this.screenWidth, this.screenHeight);
            }
        } else {
            // Loading paints read the real canvas size, which full-screen mode may have changed,
            // and use it for the view too.
            this.screenWidth = this.getWidth();
            this.screenHeight = this.getHeight();
            this.viewWidth = this.screenWidth;
            this.viewHeight = this.screenHeight;
            this.drawLoading(g);
        }

        // Runs after every branch, releasing run() from its wait.
        this.waitingForPaint = false;
        this.notifyAll();
    }

    /**
     * Draws the loading image, title and a framed track in which a 20-pixel bar slides right one
     * pixel per paint. The bar is clipped at both ends: at loadingBarX -5 it is drawn at offset 0
     * with width 15, at 70 it is 10 wide ending at offset 80, and past 80 it restarts at -20.
     */
    private void drawLoading(Graphics g) {
        int cx = this.screenWidth / 2;
        int cy = this.screenHeight / 2;
        g.setColor(0xFF000000);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.midlet.image, cx, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0xFF000000);
        // A black copy offset by 1 px serves as a shadow.
        g.drawString("Loading", cx + 1, cy - 2 - 5 + 1, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(0xFFFF7722);
        g.drawString("Loading", cx, cy - 2 - 5, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(0xFF000000);
        // Two outlines and a dark fill nest one pixel apart around the 80-pixel bar area starting
        // at cx - 40.
        g.drawRect(cx - 40 - 1 - 2, cy - 1 - 1 - 2, 85, 7);
        g.setColor(0xFF777777);
        g.drawRect(cx - 40 - 1 - 1, cy - 1 - 1 - 1, 83, 5);
        g.setColor(0xFF111111);
        g.fillRect(cx - 40 - 1, cy - 1 - 1, 82, 4);
        g.setColor(0xFFFFFFFF);
        int barOffset = this.loadingBarX;
        int barWidth = 20;
        if (this.loadingBarX < 0) {
            barOffset = 0;
            barWidth = 20 + this.loadingBarX;
        } else if (this.loadingBarX > 60) {
            barWidth = 20 - (this.loadingBarX - 60);
        }

        g.fillRect(cx - 40 + barOffset, cy - 1, barWidth, 2);
        ++this.loadingBarX;
        if (this.loadingBarX > 80) {
            this.loadingBarX = -20;
        }
    }

    /**
     * Advances the car from held keys, then each rider: riders within a few segments of the car
     * update with true and are drawn, the rest update with false and are hidden. Collision is
     * tested only for riders on the car's segment moving with direction 1, or one segment ahead
     * moving with -1. Ends by refreshing the car's visuals.
     */
    private void updateOpponents(Graphics g) {
        this.car.update(this.keyStates);
        boolean carBasisSet = false;
        float carDisplacementX = 0.0F;
        float carDisplacementZ = 0.0F;
        float sinH = 0.0F;
        float cosH = 0.0F;
        this.skidDrawn = false;

        for (int i = 0; i < this.opponentCount; ++i) {
            // Window: direction 1 riders from one segment behind to two ahead, direction -1 riders
            // from the car's segment to three ahead.
            int delta = this.opponents[i].segmentIndex - this.car.trackSegment;
            if (delta >= -1 && delta <= 2 && this.opponents[i].direction == 1 || delta >= 0 && delta <= 3 && this.opponents[i].direction == -1) {
                this.opponents[i].update(true);
                if (delta == 0 && this.opponents[i].direction == 1 || delta == 1 && this.opponents[i].direction == -1) {
                    // The car's rotation (sinHeading and negated cosHeading) and last displacement
                    // are computed once per frame and shared by every collision test.
                    if (!carBasisSet) {
                        carBasisSet = true;
                        sinH = this.car.sinHeading;
                        cosH = -this.car.cosHeading;
                        float dx = this.car.prevPosition[0] - this.car.position[0];
                        float dz = this.car.prevPosition[2] - this.car.position[2];
                        // The last step's displacement, prevPosition minus position, rotated into
                        // the car's frame.
                        carDisplacementX = dx * cosH - dz * sinH;
                        carDisplacementZ = dx * sinH + dz * cosH;
                    }

                    if (!this.skidDrawn) {
                        this.collideOpponent(this.opponents[i], g, this.car.position[0], this.car.position[2], carDisplacementX, carDisplacementZ, sinH, cosH, this.car.carWidth / 2.0F, this.car.carLength / 2.0F);
                    }
                }

                // active decides whether paint draws this rider next frame.
                this.opponents[i].active = true;
            } else {
                this.opponents[i].active = false;
                this.opponents[i].update(false);
            }
        }

        this.car.updateVisuals();
    }

    /** Separates the car and a rider that overlap in the car's local frame and exchanges their momentum. */
    private void collideOpponent(Rider opp, Graphics g, float carX, float carZ, float carVelLocalX, float carVelLocalZ, float sinH, float cosH, float carHalfWidth, float carHalfLength) {
        // Offset from car to rider, rotated into the car's frame by the same (cosH, sinH) rotation
        // as the car's displacement.
        float offX = opp.position[0] - carX;
        float offZ = opp.position[2] - carZ;
        float localX = offX * cosH - offZ * sinH;
        float localZ = offX * sinH + offZ * cosH;
        // The rider's forward axis is the negated back vector, rotated the same way.
        float dirX = -opp.backX;
        float dirZ = -opp.backZ;
        float axisX = dirX * cosH - dirZ * sinH;
        float axisZ = dirX * sinH + dirZ * cosH;

        // Corners of the rider's rectangle in the car's frame: half bodyLength along its axis and
        // half bodyWidth across it. Their min and max give an axis-aligned box that covers the
        // rider at any angle.
        float corner1X = localX + axisX * opp.bodyLength / 2.0F + axisZ * opp.bodyWidth / 2.0F;
        float corner1Z = localZ + axisZ * opp.bodyLength / 2.0F - axisX * opp.bodyWidth / 2.0F;
        float corner2X = localX + axisX * opp.bodyLength / 2.0F - axisZ * opp.bodyWidth / 2.0F;
        float corner2Z = localZ + axisZ * opp.bodyLength / 2.0F + axisX * opp.bodyWidth / 2.0F;
        float corner3X = localX - axisX * opp.bodyLength / 2.0F + axisZ * opp.bodyWidth / 2.0F;
        float corner3Z = localZ - axisZ * opp.bodyLength / 2.0F - axisX * opp.bodyWidth / 2.0F;
        float corner4X = localX - axisX * opp.bodyLength / 2.0F - axisZ * opp.bodyWidth / 2.0F;
        float corner4Z = localZ - axisZ * opp.bodyLength / 2.0F + axisX * opp.bodyWidth / 2.0F;

        float minLX = corner1X;
        if (corner2X < minLX) minLX = corner2X;
        if (corner3X < minLX) minLX = corner3X;
        if (corner4X < minLX) minLX = corner4X;

        float maxLX = corner1X;
        if (corner2X > maxLX) maxLX = corner2X;
        if (corner3X > maxLX) maxLX = corner3X;
        if (corner4X > maxLX) maxLX = corner4X;

        float minLZ = corner1Z;
        if (corner2Z < minLZ) minLZ = corner2Z;
        if (corner3Z < minLZ) minLZ = corner3Z;
        if (corner4Z < minLZ) minLZ = corner4Z;

        float maxLZ = corner1Z;
        if (corner2Z > maxLZ) maxLZ = corner2Z;
        if (corner3Z > maxLZ) maxLZ = corner3Z;
        if (corner4Z > maxLZ) maxLZ = corner4Z;

        // Half-sizes of the rider's covering box.
        float extentX = (maxLX - minLX) / 2.0F;
        float extentZ = (maxLZ - minLZ) / 2.0F;

        // Both boxes are anchored at their minimum corner: the car spans 0 to carWidth across and
        // 0 to carLength along, the rider localX to localX + 2 * extentX. Car width 4, localX 3
        // and extentX 1 give 0 <= 5 and 4 >= 3, so x overlaps; both axes must overlap.
        if (0.0F <= localX + extentX * 2.0F
            && 0.0F + carHalfWidth * 2.0F >= localX
            && 0.0F <= localZ + extentZ * 2.0F
            && 0.0F + carHalfLength * 2.0F >= localZ) {
            // Each step is a fifth of the unit direction from car to rider, 0.2 units.
            float dist = (float) Math.sqrt(localX * localX + localZ * localZ);
            float stepX = localX / (dist * 5.0F);
            float stepZ = localZ / (dist * 5.0F);
            int steps;
            // Count the steps needed to move the two boxes apart
            for (steps = 0; steps < 10; ++steps) {
                // At step k the rider box moves +k steps and the car box -k; the loop stops at the
                // first k with no overlap, or at 10.
                float testX = localX + stepX * steps;
                float boxX = -stepX * steps;
                float testZ = localZ + stepZ * steps;
                float boxZ = -stepZ * steps;
                if (!(boxX <= testX + extentX * 2.0F) || !(boxX + carHalfWidth * 2.0F >= testX)
                        || !(boxZ <= testZ + extentZ * 2.0F) || !(boxZ + carHalfLength * 2.0F >= testZ)) {
                    break;
                }
            }

            // The spark burst sits halfway between car and rider.
            if (this.hasSkidMarks) {
                this.skidMarks.emit(new float[]{ this.car.position[0] + (opp.position[0] - this.car.position[0]) / 2.0F,
                                                 this.car.position[1] + (opp.position[1] - this.car.position[1]) / 2.0F,
                                                 this.car.position[2] + (opp.position[2] - this.car.position[2]) / 2.0F },
                                    this.car.prevPosition, 1.5F, 1.0F);
            }

            // The push runs along the world-space direction from rider to car, again 0.2 units per
            // step, so 3 steps move each body 0.6 units apart.
            float pushX = this.car.position[0] - opp.position[0];
            float pushZ = this.car.position[2] - opp.position[2];
            float pushLength = (float) Math.sqrt(pushX * pushX + pushZ * pushZ);
            float pushStepX = pushX / (pushLength * 5.0F);
            float pushStepZ = pushZ / (pushLength * 5.0F);
            this.car.position[0] += pushStepX * steps;
            this.car.position[2] += pushStepZ * steps;
            // posZ keeps the car's z with the opposite sign, matching the sign flip used for velZ
            // below.
            this.car.posX = this.car.position[0];
            this.car.posZ = -this.car.position[2];
            opp.position[0] -= pushStepX * steps;
            opp.position[2] -= pushStepZ * steps;

            // Transform.get is row-major, so elements 3 and 11 are the x and z translation; only
            // these are overwritten, keeping rotation and height.
            float[] matrix = new float[16];
            this.car.worldTransform.get(matrix);
            matrix[3] = this.car.position[0];
            matrix[11] = this.car.position[2];
            this.car.worldTransform.set(matrix);
            opp.transform.get(matrix);
            matrix[3] = opp.position[0];
            matrix[11] = opp.position[2];
            opp.transform.set(matrix);

            // Velocities are brought into world x and z: the car's z and both rider components are
            // stored with the opposite sign, and the results are negated back when written.
            float carVelX = this.car.velX;
            float carVelZ = -this.car.velZ;
            float oppVelX = -opp.velocityX;
            float oppVelZ = -opp.velocityZ;
            float normalX = this.car.position[0] - opp.position[0];
            float normalZ = this.car.position[2] - opp.position[2];
            float normalLength = (float) Math.sqrt(normalX * normalX + normalZ * normalZ);
            float nx = normalX / normalLength;
            float nz = normalZ / normalLength;
            // Impulse along the unit normal from rider to car, with factor 1.5 as 1 + restitution
            // 0.5, divided by the total mass. Masses 1 and 1, car at -10 along the normal and
            // rider at rest give impulse -7.5, leaving the car at -2.5 and the rider at -7.5.
            float impulse = 1.5F * (nx * carVelX + nz * carVelZ - (nx * oppVelX + nz * oppVelZ)) / (this.car.mass + opp.mass);
            // Each body's change is scaled by the other's mass, so momentum along the normal is
            // kept.
            this.car.velX = carVelX - impulse * opp.mass * nx;
            this.car.velZ = -(carVelZ - impulse * opp.mass * nz);
            opp.velocityX = -(oppVelX + impulse * this.car.mass * nx);
            opp.velocityZ = -(oppVelZ + impulse * this.car.mass * nz);
            this.vibrateOnce();
        }
    }

    /**
     * Vibrates only once; later calls do nothing until canVibrate is set true again.
     */
    public final void vibrateOnce() {
        if (this.canVibrate) {
            this.canVibrate = false;
            this.midlet.vibrate();
        }
    }

    /**
     * Entered twice. The first call, on the thread paint starts, marks threadStarted, spawns a
     * second thread and becomes the game loop until running is false; the second call finds the
     * flag set and runs loadAssets.
     */
    public final void run() {
        if (!this.threadStarted) {
            this.threadStarted = true;
            (new Thread(this)).start();

            while (this.running) {
                // Frame time since the last iteration; timeStep is clamped, so a 2000 ms frame
                // gives 2 rather than 2.4, and it never reaches zero.
                this.frameMillis = (int) (System.currentTimeMillis() - this.lastFrameTime);
                this.lastFrameTime = System.currentTimeMillis();
                this.timeStep = this.frameMillis * 0.0012F;
                if (this.timeStep > 2.0F) {
                    this.timeStep = 2.0F;
                } else if (this.timeStep < 1.0E-7F) {
                    this.timeStep = 1.0E-7F;
                }

                if (!this.paused) {
                    this.smoothedFrameMillis += (this.frameMillis - this.smoothedFrameMillis) * 0.05F;
                    if (this.smoothedFrameMillis < 0.0F) {
                        this.smoothedFrameMillis = 0.0F;
                    }

                    // Menu toggles are applied here, between frames, not in keyPressed; in state 4
                    // this runs after Back sets menuRequested.
                    if ((this.state == 2 || this.state == 4) && this.menuRequested) {
                        this.menuRequested = false;
                        this.toggleMenu();
                    }

                    if (this.state == 2) {
                        if (!this.cameraLocked) {
                            // A jump starts when the car is more than 1 unit above its nearest
                            // track point and speed times 3 exceeds 120, that is, speed above 40.
                            if (!this.jumping && this.car.position[1] - this.car.nearestTrackPoint[1] > 1.0F && this.car.speed * 3.0F > 120.0F) {
                                this.jumping = true;
                                this.randomDelay = 3 + (int) (MathUtil.nextRandom() * 7.0F);
                                int target;
                                // The target segment is the next one, wrapping to 0 past the last.
                                if ((target = this.car.trackSegment + 1) >= this.segmentCount) {
                                    target -= this.segmentCount;
                                }

                                // Lane 0.5 is the segment middle; when trackDistSq is under 40,
                                // the lane becomes 0.9 or 0.1 depending on steerLeft.
                                float lane = 0.5F;
                                if (this.car.trackDistSq < 40.0F) {
                                    lane = this.car.steerLeft ? 0.9F : 0.1F;
                                }

                                // The target is the lane point moved toward the camera by blend,
                                // 0.25 plus half a random draw; blend 0.5 puts it halfway.
                                float blend = 0.25F + MathUtil.nextRandom() / 2.0F;
                                this.targetX = this.segmentLerp(0, target, lane) + (this.cameraRig.cameraX - this.segmentLerp(0, target, lane)) * blend;
                                this.targetY = this.segmentLerp(1, target, lane) + (this.cameraRig.cameraY - this.segmentLerp(1, target, lane)) * blend;
                                this.targetZ = this.segmentLerp(2, target, lane) + (this.cameraRig.cameraZ - this.segmentLerp(2, target, lane)) * blend;
                            } else if (this.jumping && this.car.position[1] == this.car.nearestTrackPoint[1]) {
                                this.jumping = false;
                            } else if (this.needsRetarget && (this.car.position[0] - this.targetX) * (this.car.position[0] - this.targetX) + (this.car.position[2] - this.targetZ) * (this.car.position[2] - this.targetZ) > 200.0F) {
                                int target;
                                if ((target = this.car.trackSegment + 1) >= this.segmentCount) {
                                    target -= this.segmentCount;
                                }

                                float lane = 0.5F;
                                if (this.car.trackDistSq < 40.0F) {
                                    lane = this.car.steerLeft ? 0.9F : 0.1F;
                                }

                                float blend = 0.25F + MathUtil.nextRandom() / 2.0F;
                                this.targetX = this.segmentLerp(0, target, lane) + (this.cameraRig.cameraX - this.segmentLerp(0, target, lane)) * blend;
                                this.targetY = this.segmentLerp(1, target, lane) + (this.cameraRig.cameraY - this.segmentLerp(1, target, lane)) * blend;
                                this.targetZ = this.segmentLerp(2, target, lane) + (this.cameraRig.cameraZ - this.segmentLerp(2, target, lane)) * blend;
                                this.needsRetarget = false;
                            }

                            if (this.jumping) {
                                // During a jump time slows with height: 1.5 units up divides
                                // timeStep by 4.
                                this.timeStep /= 1.0F + (this.car.position[1] - this.car.nearestTrackPoint[1]) * 2.0F;
                            }
                        }

                        // The camera follows the car in every racing frame, locked or not.
                        this.cameraRig.update(this.car.position);
                    } else if (this.state == 4) {
                        if (this.pendingMenuAction != 0) {
                            this.menu.onKey(this.pendingMenuAction);
                            this.pendingMenuAction = 0;
                        }

                        // Index 0 (Back) requests a toggle back to racing on the next iteration;
                        // index 1 exits.
                        if (this.menu.finished) {
                            if (this.menu.chosenIndex == 0) {
                                this.menuRequested = true;
                            } else if (this.menu.chosenIndex == 1) {
                                this.midlet.exitApp();
                            }
                        }
                    } else if (this.state == 10) {
                        // Fly-through: move by the negated speed, then project onto the segment
                        // line to get height and progress.
                        this.position[0] += -this.speedX * this.timeStep;
                        this.position[2] += -this.speedZ * this.timeStep;
                        this.sample = this.projectOntoSpline(this.position[0], this.position[2], this.currentSegment);
                        this.position[1] = this.sample[1] + 2.0F;
                        // At fraction 1 the next segment starts; passing the last segment ends the
                        // fly-through and starts the race.
                        if (this.sample[3] >= 1.0F) {
                            this.sample[3] -= 1.0F;
                            ++this.currentSegment;
                            if (this.currentSegment >= this.segmentCount) {
                                this.currentSegment = 0;
                                this.state = 2;
                            } else if (this.currentSegment < 0) {
                                this.currentSegment = this.segmentCount - 1;
                            }

                            this.updateSegmentEnds();
                        }

                        // The look target moves from the next segment's midpoint toward the one
                        // after it as the fraction grows.
                        float lookX = this.segStartX + (this.segEndX - this.segStartX) * this.sample[3];
                        float lookZ = this.segStartZ + (this.segEndZ - this.segStartZ) * this.sample[3];
                        float lookY = this.segStartY + (this.segEndY - this.segStartY) * this.sample[3];
                        float[] matrix = MathUtil.lookAt(this.position[0], this.position[1], this.position[2], lookX, lookY, lookZ, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F);
                        this.viewTransform.set(matrix);
                        // Elements 2 and 10 are the x and z entries of the view matrix's third
                        // column; 7.82 * 0.7 * maxSpeed, about 273.7, times timeStep sets the gain
                        // per frame.
                        this.speedX += matrix[2] * 7.82F * this.timeStep * this.maxSpeed * 0.7F;
                        this.speedZ += matrix[10] * 7.82F * this.timeStep * this.maxSpeed * 0.7F;
                        float speed;
                        // Speed is capped at maxSpeed by scaling both parts: (60, 80) has length
                        // 100, so it becomes (30, 40).
                        if ((speed = (float) Math.sqrt(this.speedX * this.speedX + this.speedZ * this.speedZ)) > this.maxSpeed) {
                            this.speedX *= this.maxSpeed / speed;
                            this.speedZ *= this.maxSpeed / speed;
                        }
                    }

                    // Hand the frame to paint and block until paint clears waitingForPaint; the
                    // while guards against a wakeup before paint has run.
                    synchronized (this) {
                        this.waitingForPaint = true;
                        this.repaint();

                        try {
                            while (this.waitingForPaint) {
                                this.wait();
                            }
                        } catch (Exception e) {
                            System.out.println("MainLoop: " + e);
                        }
                    }
                }
            }

            return;
        }

        this.loadAssets();
    }

    /**
     * Stores the midpoints of the two segments after currentSegment, wrapping past the end: with
     * 90 segments and currentSegment 89, these are segments 0 and 1.
     */
    private void updateSegmentEnds() {
        int next;
        if ((next = this.currentSegment + 1) >= this.segmentCount) {
            next = 0;
        } else if (next < 0) {
            next = this.segmentCount - 1;
        }

        int afterNext;
        if ((afterNext = next + 1) >= this.segmentCount) {
            afterNext = 0;
        } else if (afterNext < 0) {
            afterNext = this.segmentCount - 1;
        }

        this.segStartX = this.segmentMidpoint(0, next);
        this.segEndX = this.segmentMidpoint(0, afterNext);
        this.segStartY = this.segmentMidpoint(1, next);
        this.segEndY = this.segmentMidpoint(1, afterNext);
        this.segStartZ = this.segmentMidpoint(2, next);
        this.segEndZ = this.segmentMidpoint(2, afterNext);
    }

    /** Projects (x, z) onto the segment line; element 3 holds the fraction along the segment. */
    private float[] projectOntoSpline(float x, float z, int segment) {
        float nextX;
        float nextY;
        float nextZ;
        // The last segment projects toward segment 0's midpoint so the loop closes.
        if (segment + 1 < this.segmentCount) {
            nextX = this.segmentMidpoint(0, segment + 1);
            nextY = this.segmentMidpoint(1, segment + 1);
            nextZ = this.segmentMidpoint(2, segment + 1);
        } else {
            nextX = this.segmentMidpoint(0, 0);
            nextY = this.segmentMidpoint(1, 0);
            nextZ = this.segmentMidpoint(2, 0);
        }

        float dirX = nextX - this.segmentMidpoint(0, segment);
        float dirZ = nextZ - this.segmentMidpoint(2, segment);
        float relX = x - this.segmentMidpoint(0, segment);
        float relZ = z - this.segmentMidpoint(2, segment);
        float[] result = new float[4];
        // Fraction t = (rel · dir) / |dir|², in x and z only and not clamped; midpoints (0, 0) and
        // (10, 0) with x = 4 give 0.4. Height is interpolated by the same t.
        result[3] = (relX * dirX + relZ * dirZ) / (dirX * dirX + dirZ * dirZ);
        result[0] = this.segmentMidpoint(0, segment) + result[3] * dirX;
        result[1] = this.segmentMidpoint(1, segment) + result[3] * (nextY - this.segmentMidpoint(1, segment));
        result[2] = this.segmentMidpoint(2, segment) + result[3] * dirZ;
        return result;
    }
}
