/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    final Vector children = new Vector();

    public void addChild(Node child) { children.addElement(child); }

    public void removeChild(Node child) { children.removeElement(child); }

    public int getChildCount() { return children.size(); }

    public Node getChild(int index) { return (Node) children.elementAt(index); }

    Object3D[] references() {
        Object3D[] refs = new Object3D[children.size()];
        children.copyInto(refs);
        return refs;
    }
}
