/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    public void setUserID(int userID) { this.userID = userID; }

    /** This object if it has the ID, else the first match among the objects it references. */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Object3D[] refs = references();
        for (int i = 0; i < refs.length; i++) {
            Object3D found = refs[i] == null ? null : refs[i].find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    Object3D[] references() { return new Object3D[0]; }
}
