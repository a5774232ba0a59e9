/*
 * Builds and drives a chase camera for an M3G scene: the constructor sets up a perspective camera
 * under a root group, plus an optional additive quad when the game has headlights, and update is
 * called with the tracked model's transform once per frame. While the game is not jumping, the
 * camera eases in height, follows at a distance set by the current step, and looks at the model;
 * while jumping, it drifts toward the game's target point. The resulting look-at matrix is applied
 * to the root group and then either moves the ground and fades the quad, or scrolls a background
 * crop by the change in heading.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class CameraRig {

    /**
     * Refilled from the look-at result on every update and applied to root, so the camera and the
     * quad move together.
     */
    public Transform cameraTransform = new Transform();
    public boolean cameraDirty = false;
    public boolean shadowVisible = false;
    public float zoom, heightOffset, lookOffset;
    public float scrollX = 0.0f;
    /**
     * Index-aligned with heightSteps and lookOffsetSteps; advanceStep copies entry stepIndex of
     * all three tables into zoom, heightOffset and lookOffset.
     */
    private final float[] zoomSteps = {8.0f, 7.0f, 0.1f};
    private final float[] heightSteps = {2.5f, 0.0f, 15.2f};
    private final float[] lookOffsetSteps = {2.5f, 0.0f, 0.0f};
    public float cameraY = 10;
    public float cameraX = 0.0f;
    public float cameraZ = 0.0f;
    public float heading = 0.0f;
    public float previousHeading = 0.0f;
    /**
     * Starts at 2 so that the constructor's call to advanceStep wraps it to 0, which gives zoom 8,
     * heightOffset 2.5 and lookOffset 2.5 on the first frame.
     */
    private int stepIndex = 2;
    public Group root = new Group();
    private boolean firstFrame = true;
    public Camera camera = new Camera();
    public RaceCanvas track;
    public Mesh shadowMesh;
    public float aspect = 0.0f;

    public final void setCameraPosition(float x, float y, float z) {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
    }

    public CameraRig(int screenWidth, int screenHeight, RaceCanvas game) {
        track = game;
        // Stored because update calls setPerspective again with a changed field of view and needs
        // the same ratio.
        aspect = (float) screenWidth / (float) screenHeight;
        camera.setPerspective(60.0f, aspect, 0.5f, game.arenaSize);
        root.addChild(camera);
        advanceStep();
        if (game.hasHeadlights) {
            Appearance app = new Appearance();
            app.setLayer(55);
            CompositingMode compo = new CompositingMode();
            compo.setBlending(CompositingMode.ALPHA_ADD);
            compo.setDepthTestEnable(false);
            compo.setDepthWriteEnable(false);
            app.setCompositingMode(compo);
            // Four vertices drawn as one strip of four indices make two triangles, a single quad.
            byte[] points = {2, 2, 0, -2, 2, 0, 2, -2, 0, -2, -2, 0};
            VertexArray posArray = new VertexArray(points.length / 3, 3, 1);
            posArray.set(0, points.length / 3, points);
            VertexBuffer vBuff2 = new VertexBuffer();
            vBuff2.setPositions(posArray, 1.0f, null);
            vBuff2.setDefaultColor(0xff5f5f00);
            int[] indices2 = {0, 1, 2, 3};
            int[] stripLengths2 = {indices2.length};
            TriangleStripArray triangles2 = new TriangleStripArray(indices2, stripLengths2);
            shadowMesh = new Mesh(vBuff2, triangles2, app);
            // An M3G camera looks down its negative Z axis, so as a child of root this quad sits
            // one unit in front of the camera and moves with it.
            shadowMesh.setTranslation(0.0f, 0.0f, -1.0f);
            root.addChild(shadowMesh);
        }
    }

    public final void advanceStep() {
        stepIndex++;
        // Cycles 0, 1, 2, 0; for example, index 2 becomes 3 and wraps to 0.
        if (stepIndex >= heightSteps.length) {
            stepIndex = 0;
        }
        zoom = zoomSteps[stepIndex];
        heightOffset = heightSteps[stepIndex];
        lookOffset = lookOffsetSteps[stepIndex];
    }

    public final void update(float[] modelTransform) {
        float[] vals = null;
        float vx, vy, vz, px, py, pz;
        if (track.jumping == false) {
            // Eases the height toward the model by a timeStep fraction each frame; the clamp keeps
            // it no lower than modelY - heightOffset + 1, for example 5 - 2.5 + 1 = 3.5.
            cameraY += (modelTransform[1] - cameraY) * track.timeStep;
            if (modelTransform[1] - heightOffset + 1 > cameraY) {
                cameraY = modelTransform[1] - heightOffset + 1;
            }
            float distanceXZ = (float) Math.sqrt((modelTransform[0] - cameraX) * (modelTransform[0] - cameraX) + (modelTransform[2] - cameraZ) * (modelTransform[2] - cameraZ));
            if (track.jumping == true) {
                camera.setPerspective(60.0f, aspect, 0.5f, track.arenaSize);
            } else {
                // Widens the field of view by bounce * 30 degrees while the car is compressed;
                // setting cameraDirty forces one refresh, and it is cleared here so the refresh
                // happens only once.
                if (track.car.compressed || cameraDirty) {
                    camera.setPerspective(60.0f + track.car.bounce * 30.0f, aspect, 0.5f, track.arenaSize);
                    cameraDirty = false;
                }
            }
            if (track.car.compressed) {
                // While compressed, zoom gets an extra pull whose sign depends on whether bounce
                // is below or above 0.5, scaled by engineStrength / topSpeed.
                zoom += (zoomSteps[stepIndex] + (0.5f - track.car.bounce) * 2 * track.car.engineStrength / track.car.topSpeed - zoom) * track.timeStep / 2;
            }
            // Zoom eases toward the step's distance plus 2 * engineStrength / topSpeed, so a
            // higher ratio keeps the camera farther back.
            zoom += (zoomSteps[stepIndex] + 2 * track.car.engineStrength / track.car.topSpeed - zoom) * track.timeStep / 2;
            // Pulls the camera along its line to the model so that the horizontal gap equals zoom;
            // with the model at x 0, the camera at x 20 and zoom 8, x becomes 0 - (0 - 20) * 8 /
            // 20 = 8. A closer camera is left where it is.
            if (distanceXZ > zoom) {
                cameraX = modelTransform[0] - (modelTransform[0] - cameraX) * zoom / distanceXZ;
                cameraZ = modelTransform[2] - (modelTransform[2] - cameraZ) * zoom / distanceXZ;
            }
            float ahead1 = 0.0f;
            // When the camera is above the model, the look point is raised by a third of the
            // height difference, for example 3 higher for a gap of 9.
            if (cameraY > modelTransform[1]) {
                ahead1 = (cameraY - modelTransform[1]) / 3;
            }
            vx = cameraX;
            vy = cameraY + heightOffset;
            vz = cameraZ;
            px = modelTransform[0];
            py = modelTransform[1] + lookOffset + ahead1;
            pz = modelTransform[2];
            float nUx = 0, nUy = 1, nUz = 0;
            float nSx = 1, nSy = 1, nSz = 1;
            vals = MathUtil.lookAt(vx, vy, vz, px, py, pz, nUx, nUy, nUz, nSx, nSy, nSz);
        } else {
            // Each axis closes a timeStep * randomDelay fraction of its gap to the target, and the
            // camera looks straight at the model without a look offset.
            cameraX += (track.targetX - cameraX) * track.timeStep * track.randomDelay;
            cameraY += (track.targetY - cameraY) * track.timeStep * track.randomDelay;
            cameraZ += (track.targetZ - cameraZ) * track.timeStep * track.randomDelay;
            vx = cameraX;
            vy = cameraY + heightOffset;
            vz = cameraZ;
            px = modelTransform[0];
            py = modelTransform[1];
            pz = modelTransform[2];
            float nUx = 0, nUy = 1, nUz = 0;
            float nSx = 1, nSy = 1, nSz = 1;
            vals = MathUtil.lookAt(vx, vy, vz, px, py, pz, nUx, nUy, nUz, nSx, nSy, nSz);
        }
        // Transform.set reads 16 floats in row-major order, so elements 3, 7 and 11 used below are
        // the camera's translation.
        cameraTransform.set(vals);
        root.setTransform(cameraTransform);
        float distance;

        if (track.hasSky) {
            track.groundTransform.setIdentity();
            // Keeps the ground transform centred under the camera position.
            track.groundTransform.postTranslate(vals[3], vals[7], vals[11]);
            if (track.hasHeadlights) {
                // The angle is brought into 0..360 and then folded into 0..180; values below 90
                // set the quad's alpha linearly, for example 45 degrees gives (90 - 45) / 90 =
                // 0.5, and 0 gives full alpha.
                float val2 = (float) Math.toDegrees(MathUtil.atan2(vals[10], vals[2]));
                if (val2 < 0) {
                    val2 = 360 + val2;
                } else if (val2 > 360) {
                    val2 = val2 - 360;
                }

                if (val2 > 180) {
                    val2 = 360 - val2;
                }
                if (val2 < 90) {
                    distance = (90 - val2) / 90;
                    shadowMesh.setAlphaFactor(distance);
                    shadowVisible = true;
                } else {
                    shadowVisible = false;
                }
            }

        } else {
            float val = (float) Math.toDegrees(MathUtil.atan2(vals[10], vals[2]));
            previousHeading = heading;
            heading = val;
            // On the first frame the previous heading equals the current one, so the background
            // does not jump.
            if (firstFrame) {
                previousHeading = heading;
                firstFrame = false;
            }
            // Wraps the change into -180..180 so that crossing the seam counts as a small turn:
            // from 170 to -170 the raw -340 becomes 20, and scrollX grows by 40.
            distance = heading - previousHeading;
            if (distance > 180) {
                distance -= 360;
            } else if (distance < -180) {
                distance += 360;
            }

            scrollX += distance * 2;
            track.background.setCrop(
                    (int) scrollX,
                    0,
                    track.screenWidth,
                    track.screenHeight);
        }
    }
}
