/*
 * Simulates and draws one car in an M3G scene graph. The constructor loads the model and textures,
 * builds the optional spoiler, wheel and shadow meshes from flags on the RaceCanvas, and sets the
 * boundary radii for track segment 0. Each frame, update(keys) saves the previous position, runs
 * the suspension, runs the controls when the car is grounded and calls integratePhysics, which
 * steps velocity, heading and position and then calls updateTrackSegment to project the car onto
 * the track, hold it inside the boundary and settle its height. updateVisuals then turns that
 * state into transforms for the car, wheels, shadow quads, spoiler and overlay texture. Planar
 * state is kept in posX and posZ, where posZ is the negated world z that position[2] holds.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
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

public final class Car {
	public float maxForce = 1000f;
	/**
	 * updateVisuals rebuilds the four corner transforms only while the car is sliding on the
	 * ground, and rebuilds worldTransform on every call from the track direction and position.
	 */
	public Transform frontLeftCorner = new Transform(), frontRightCorner = new Transform(),
			rearLeftCorner = new Transform(), rearRightCorner = new Transform(), worldTransform = new Transform();
	public float carWidth = 1.85f, carLength = 4.5f; // car dimensions
	private Mesh[] wheelMeshes;
	public boolean airborne = false;
	private int shiftTimer = 0;
	/**
	 * Squared planar distance from the car to its projection on the track centre line, set by
	 * updateTrackSegment and compared against innerBoundary and boundaryRadius squared.
	 */
	public float trackDistSq = 0;
	private Group sensorGroup = new Group();
	public boolean onRoad = true;
	/**
	 * Set by nearestPointOnSegment from the sign of the cross product between the segment
	 * direction and the car's offset; it decides which way the car is turned when it passes the
	 * boundary.
	 */
	public boolean steerLeft = false;
	private Mesh[] rims;
	private boolean[] inputKeys = new boolean[6]; // input keys: [0] accelerate, [1] brake, [2]/[3] steer
	public boolean sliding = false;
	private float maxSteerAngle = 0.12f; // car movement vars
	private float wheelInertia = 1.85f;
	private float pitchInertia = 2.3f;
	private float rollScale = 5f;
	private float steerRate = 1.2f;
	private float throttleRate = 1.2f;
	private int maxGear = 4;
	public float topSpeed = 60f;
	private float spinAngle = 0;
	private float restLength = 0.06f;
	/**
	 * springLength sits at restLength; accelerating in gear 2 or higher on the ground sets it to
	 * compressedLength, and update then shrinks it back by 10 percent per unit of time.
	 */
	private float compressedLength = 0.21f;
	public boolean compressed = false;
	private float springLength = restLength;
	private float frictionCoef = 0.5f;
	/**
	 * Each grip table has two entries chosen by gripIndex: 0 while inside innerBoundary, 1 once
	 * the car is past it.
	 */
	private float[] longForceLimits = { 20f, 10f };
	private float[] lateralForceLimits = { 20f, 15f };
	private float[] brakeLimits = { 10f, 5f };
	private int gripIndex = 0;
	public float bounce = 0;
	private float trackHalfWidth = 1.25f;
	private float steerRatio = 4.0f;
	public float engineStrength = 8000;
	private float rollDamping = 3.5f;
	private float yawDamping = 2;
	private float pitchAngle = 0, rollAngle = 0, throttle = 0, brake = 0, steer = 0;
	/**
	 * posX and posZ are the planar integration state; posZ is the negated world z, so position[2]
	 * is always -posZ.
	 */
	public float speed = 0, rpm = 0, posX = 0, posZ = 0, heading = 0;
	private float yawRate = 0;
	public float velX = 0, velZ = 0;
	public float mass = 1; // weighs the momentum exchanged with a rider
	public int gear = 0;
	/**
	 * Indexed by gear + 1, so gear -1 (reverse) reads -0.3, gear 0 (neutral) reads 0 and gears 1
	 * to 4 read 0.3 to 1.0; the gear bounds in updateControls keep the index in 0..5.
	 */
	private float[] gearRatios = { -0.3f, 0, 0.3f, 0.566f, 0.8f, 1.0f };
	public boolean skidding = false, offTrack = false;
	/**
	 * Holds x, y, z of the projection onto the current segment, and in [3] the unclamped parameter
	 * along that segment.
	 */
	public float[] nearestTrackPoint = { 0, 0, 0, 0 };
	private Texture2D overlayTexture;
	private float verticalVel = 0;
	/**
	 * boundaryRadius is interpolated between startRadius and endRadius along the segment, and
	 * innerBoundary stays 5 below it.
	 */
	public float boundaryRadius = 23f, innerBoundary = 16f, startRadius = boundaryRadius, endRadius = boundaryRadius;
	private float driftFactor = 0.5f;
	public int trackSegment = 0;
	public float[] position = { 0, 0, 0 };
	public float sinHeading = 0, cosHeading = 0;
	public float[] prevPosition = { 0, 0, 0 };
	public float wheelSpin = 0;
	public Mesh carMesh = null, shadowMesh;
	private Mesh spoiler;
	public Group rootGroup = new Group(), carGroup;
	public RaceCanvas game;

	/*
	 * Constructor. Loads the car model and its textures and builds the optional
	 * meshes and effects according to the current config.
	 */

	public Car(RaceCanvas race) {
		game = race;
		// load the car model using the loader
		try {
			// Loader.load returns the root objects of the loaded data, and the first one is cast
			// to the car group.
			carGroup = (Group) Loader.load(game.midlet.readM3GBytes("/r.clss"), 0)[0];
		} catch (Exception e) {
			System.out.println("Loader: " + e);
		}
		// find looks up a node by user ID; the mesh found here is carMesh, and its first texture
		// gets the loaded RGB image.
		carMesh = (Mesh) carGroup.find(35);
		carMesh.getAppearance(0).getTexture(0).setImage(new Image2D(Image2D.RGB, game.midlet.loadImage("/e.clss")));
		if (game.hasWheels) { // keep the wheel meshes only when wheels are on
			rims = new Mesh[2];
			rims[0] = (Mesh) carGroup.find(36);
			rims[1] = (Mesh) carGroup.find(37);
			try {
				// Only when wheels are on are the rim meshes kept so updateVisuals can spin them.
				rims[0].getAppearance(0).getTexture(0).setImage(new Image2D(Image2D.RGBA, game.midlet.loadImage("/f.clss")));
				// The rim texture is RGBA, and texels with alpha below 0.5 are not drawn.
				rims[0].getAppearance(0).getCompositingMode().setAlphaThreshold(0.5f);
			} catch (Exception e) {
				System.out.println("wheel: " + e);
			}
		} else {
			carGroup.removeChild((Mesh) carGroup.find(36)); // note: wheels 36, 37
			carGroup.removeChild((Mesh) carGroup.find(37));
		}
		if (game.hasSpoiler) { // add the spoiler mesh if the spoiler is on
			// With carWidth 1.85 and carLength 4.5 the spoiler is scaled 0.725 across and placed
			// 2.15 back from the centre; updateVisuals rescales it every frame.
			spoiler = MeshFactory.createRibbonMesh();
			spoiler.setScale(carWidth / 2f - 0.2f, 0.9f, 2f);
			spoiler.setTranslation(0f, 0.2f, (carLength / 2f) - 0.1f);
			carGroup.addChild(spoiler);
		}
		if (game.hasShadows) { // load the overlay texture if shadows are enabled
			float[] textureScales = new float[3];
			// getTexCoords fills textureScales, and that array is then passed as the bias when the
			// base coordinates are reused on unit 1 at a much smaller scale.
			VertexArray baseTex = carMesh.getVertexBuffer().getTexCoords(0, textureScales);
			carMesh.getVertexBuffer().setTexCoords(1, baseTex, 0.00003f, textureScales);
			Image2D shadowImage = null;
			try {
				shadowImage = new Image2D(Image2D.RGB, game.midlet.loadImage("/n.clss"));
			} catch (Exception e) {
				System.out.println(e);
			}
			overlayTexture = new Texture2D(shadowImage);
			// FUNC_ADD adds the overlay to the base texture, and REPEAT wrapping lets the spinning
			// transform set in updateVisuals tile it.
			overlayTexture.setBlending(Texture2D.FUNC_ADD);
			overlayTexture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
			carMesh.getAppearance(0).setTexture(1, overlayTexture);
		}
		rootGroup.addChild(carGroup);
		// updateTrackSegment changes this mesh's default colour depending on whether the car is
		// off the track.
		shadowMesh = MeshFactory.createTriangleMesh();
		if (game.hasReflections) {
			buildTyreMeshes();
		} else { // a single flat quad under the car when reflections are disabled
			wheelMeshes = new Mesh[1];
			Appearance appearance = new Appearance();
			// Layer 4 with depth test and depth write off draws the quad after lower layers
			// whatever the depth buffer holds.
			appearance.setLayer(4);
			CompositingMode compositingMode = new CompositingMode();
			compositingMode.setBlending(CompositingMode.REPLACE);
			compositingMode.setDepthTestEnable(false); // no depth read or write!
			compositingMode.setDepthWriteEnable(false);
			appearance.setCompositingMode(compositingMode);
			// Four vertices in strip order spanning x and z in ±1 at y = 0. The setScale below
			// scales them to the footprint plus 0.2.
			byte[] positionArray = new byte[] { 1, 0, -1, -1, 0, -1, 1, 0, 1, -1, 0, 1 };
			// Each vertex has three one-byte components, so 12 bytes give 4 vertices.
			VertexArray positionVertexArray = new VertexArray(positionArray.length / 3, 3, 1);
			positionVertexArray.set(0, positionArray.length / 3, positionArray);
			VertexBuffer buffer = new VertexBuffer();
			buffer.setPositions(positionVertexArray, 1.0f, null);
			buffer.setDefaultColor(0xff333333); // set the vertex buffer color
			int[] triangleStrips = { 4 };
			int[] stripIndex = { 0, 1, 2, 3 };
			TriangleStripArray triangles = new TriangleStripArray(stripIndex, triangleStrips);
			wheelMeshes[0] = new Mesh(buffer, triangles, appearance);
			// The quad covers the car footprint plus 0.2 on each half-extent: 1.125 across and
			// 2.45 along.
			wheelMeshes[0].setScale(carWidth / 2f + 0.2f, 1f, carLength / 2f + 0.2f);
			carGroup.addChild(wheelMeshes[0]);
		}
		// initialize game start radius and end radius based on the game's
		// splinePoints
		float dx = game.splinePoints[0][0] - game.splinePoints[0][1];
		float dz = game.splinePoints[2][0] - game.splinePoints[2][1];
		startRadius = (float) Math.sqrt(dx * dx + dz * dz) / 2f - 2f;
		dx = game.splinePoints[0][2] - game.splinePoints[0][3];
		dz = game.splinePoints[2][2] - game.splinePoints[2][3];
		endRadius = (float) Math.sqrt(dx * dx + dz * dz) / 2f - 2f;
	}

	/*
	 * builds the textured shadow quads used when reflections are enabled
	 */
	private void buildTyreMeshes() {
		// Three quads share one appearance and one strip array: a centre quad, a side quad moved
		// to whichever side updateVisuals picks, and an end quad at the front or back.
		wheelMeshes = new Mesh[3];
		Appearance appearance = new Appearance();
		appearance.setLayer(4);
		CompositingMode compositingMode = new CompositingMode();
		// Alpha blending uses the luminance-alpha shadow texture so that its edges fade.
		compositingMode.setBlending(CompositingMode.ALPHA);
		compositingMode.setDepthTestEnable(false);
		compositingMode.setDepthWriteEnable(false);
		appearance.setCompositingMode(compositingMode);
		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setPerspectiveCorrectionEnable(false);
		polygonMode.setCulling(PolygonMode.CULL_NONE);
		polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
		appearance.setPolygonMode(polygonMode);
		try {
			Image2D shadowImage = new Image2D(Image2D.LUMINANCE_ALPHA, game.midlet.loadImage("/b.clss"));
			Texture2D wheelShadowTex = new Texture2D(shadowImage);
			wheelShadowTex.setBlending(Texture2D.FUNC_REPLACE);
			appearance.setTexture(0, wheelShadowTex);
		} catch (Exception e) {
			System.out.println("Textures: " + e);
		}
		//
		// CENTRE SHADOW QUAD
		//
		byte[] leftWheelPositions = new byte[] { 1, 0, -1, -1, 0, -1, 1, 0, 1, -1, 0, 1 };
		VertexArray leftWheelVAPositions = new VertexArray(leftWheelPositions.length / 3, 3, 1);
		leftWheelVAPositions.set(0, leftWheelPositions.length / 3, leftWheelPositions);
		byte[] leftWheelTexCoords = new byte[] { 0, 16, 1, 16, 0, 17, 1, 17 };
		VertexArray leftWheelVATexCoords = new VertexArray(leftWheelTexCoords.length / 2, 2, 1);
		leftWheelVATexCoords.set(0, leftWheelTexCoords.length / 2, leftWheelTexCoords);
		VertexBuffer leftWheelVBuffer = new VertexBuffer();
		leftWheelVBuffer.setPositions(leftWheelVAPositions, 1.0f, null);
		// At scale 1/32 the coordinates 16..17 become v 0.5..0.53 and u 0..0.03, sampling a narrow
		// strip of the shadow image.
		leftWheelVBuffer.setTexCoords(0, leftWheelVATexCoords, (1f / 32f), null);
		int[] stripLengths = { 4 };
		int[] stripIndexes = { 0, 1, 2, 3 };
		TriangleStripArray triangles = new TriangleStripArray(stripIndexes, stripLengths);
		wheelMeshes[0] = new Mesh(leftWheelVBuffer, triangles, appearance);
		//
		// SIDE SHADOW QUAD
		//
		byte[] rearWheelPositions = new byte[] { 1, 0, -1, 0, 0, -1, 1, 0, 1, 0, 0, 1 };
		VertexArray rearWheelVAPositions = new VertexArray(rearWheelPositions.length / 3, 3, 1);
		rearWheelVAPositions.set(0, rearWheelPositions.length / 3, rearWheelPositions);
		byte[] rearWheelTexCoords = new byte[] { 1, 2, 0, 2, 1, 0, 0, 0 };
		VertexArray rearWheelVATexCoords = new VertexArray(rearWheelTexCoords.length / 2, 2, 1);
		rearWheelVATexCoords.set(0, rearWheelTexCoords.length / 2, rearWheelTexCoords);
		VertexBuffer rearWheelVBuffer = new VertexBuffer();
		// Scale 0.5 maps the byte coordinates 0..2 to 0..1.
		rearWheelVBuffer.setTexCoords(0, rearWheelVATexCoords, 0.5f, null);
		rearWheelVBuffer.setPositions(rearWheelVAPositions, 1.0f, null);
		wheelMeshes[1] = new Mesh(rearWheelVBuffer, triangles, appearance);
		//
		// END SHADOW QUAD
		//
		byte[] frontWheelPositions = new byte[] { 1, 0, 0, -1, 0, 0, 1, 0, -1, -1, 0, -1 };
		VertexArray frontWheelVAPositions = new VertexArray(frontWheelPositions.length / 3, 3, 1);
		frontWheelVAPositions.set(0, frontWheelPositions.length / 3, frontWheelPositions);
		byte[] frontWheelTexCoords = new byte[] { 1, 0, 1, 2, 2, 0, 2, 2 };
		VertexArray frontWheelVATexCoords = new VertexArray(frontWheelTexCoords.length / 2, 2, 1);
		frontWheelVATexCoords.set(0, frontWheelTexCoords.length / 2, frontWheelTexCoords);
		VertexBuffer frontWheelVBuffer = new VertexBuffer();
		frontWheelVBuffer.setTexCoords(0, frontWheelVATexCoords, 0.5f, null);
		frontWheelVBuffer.setPositions(frontWheelVAPositions, 1.0f, null);
		wheelMeshes[2] = new Mesh(frontWheelVBuffer, triangles, appearance);
		//
		// SCALE AND TRANSLATE QUADS APPROPRIATELY
		//
		wheelMeshes[0].setScale(carWidth / 2f, 1f, carLength / 2f);
		wheelMeshes[1].setScale(1f, 1f, carLength / 2f);
		wheelMeshes[2].setScale(carWidth / 2f, 1f, carLength / 2f);
		wheelMeshes[0].setTranslation(0, -0.45f, 0);
		wheelMeshes[1].setTranslation(carWidth / 2f, -0.45f, 0);
		wheelMeshes[2].setTranslation(0, -0.45f, carLength / 2f);
		carGroup.addChild(wheelMeshes[0]);
		carGroup.addChild(wheelMeshes[1]);
		carGroup.addChild(wheelMeshes[2]);
	}

	/*
	 * update the car's physics based on the input, track boundaries, etc
	 */

	public final void update(boolean[] keys) {
		// prevPosition keeps last frame's position for the skid-mark segment and for the sliding
		// corner transforms.
		prevPosition[0] = position[0];
		prevPosition[1] = position[1];
		prevPosition[2] = position[2];
		// The copy just made always matches, so y is always nudged by 0.00001 and the two points
		// passed to MathUtil.lookAt in updateVisuals are never equal.
		if (prevPosition[0] == position[0] && prevPosition[1] == position[1] && prevPosition[2] == position[2]) {
			prevPosition[1] += 0.00001f;
		}
		inputKeys = keys;
		// Accelerating in gear 2 or higher while grounded fully compresses the spring.
		if (inputKeys[0] && gear > 1 && !airborne) {
			springLength = compressedLength;
		}
		if (springLength > restLength + 0.001f) {
			springLength -= (springLength) * 0.1f * game.timeStep;
			compressed = true;
		} else {
			compressed = false;
		}
		// While compressed, bounce moves toward (springLength - restLength) * 12 at rate timeStep;
		// at compressedLength 0.21 that target is 0.15 * 12 = 1.8.
		bounce = compressed ? bounce + (((springLength - restLength) * 12f) - bounce) * game.timeStep : 0;
		// In the air the throttle, brake, steering and gear stay as they were.
		if (!airborne) {
			updateControls();
		}
		// integratePhysics also sets the y of position through updateTrackSegment, so only x and z
		// are copied afterwards.
		integratePhysics();
		position[0] = posX;
		// World z is the negation of posZ.
		position[2] = -posZ;
		if (skidding && game.hasSkidMarks) {
			// The mark runs from the current to the previous position, with both ends moved along
			// the offset from the track point divided by boundaryRadius and raised 0.7.
			game.skidMarks.emit(
					new float[] { position[0] + (position[0] - nearestTrackPoint[0]) / (boundaryRadius),
							position[1] + (0.7f),
							position[2] + (position[2] - nearestTrackPoint[2]) / (boundaryRadius) },
					new float[] { prevPosition[0] + (position[0] - nearestTrackPoint[0]) / (boundaryRadius),
							prevPosition[1] + (0.7f),
							prevPosition[2]
									+ (position[2] - nearestTrackPoint[2]) / (boundaryRadius) }, 1.5f, 1f);
		}
	}

	/*
	 * helper. updates the car's track segment
	 */

	private void updateTrackSegment(float posX, float posZ) {
		// The projection uses world z (-posZ), and calcSide true also updates steerLeft.
		nearestTrackPoint = nearestPointOnSegment(posX, posZ, trackSegment, true);
		// A parameter outside [0, 1) means the car crossed into the next or previous segment; the
		// parameter is moved by one so it stays measured from the new segment's start.
		if (nearestTrackPoint[3] >= 1 || nearestTrackPoint[3] < 0) {
			if (nearestTrackPoint[3] >= 1) {
				nearestTrackPoint[3] -= 1;
				trackSegment++;
			} else {
				nearestTrackPoint[3] += 1;
				trackSegment--;
			}
			// Segment indices wrap at both ends, so the track is treated as a closed loop.
			if (trackSegment >= game.segmentCount) {
				trackSegment = 0;
			} else if (trackSegment < 0) {
				trackSegment = game.segmentCount - 1;
			}
			int nextStart = 0;
			if (game.jumping) {
				// The crossing is flagged on the canvas while it is in its jumping state.
				game.needsRetarget = true;
			}
			// Spline columns come in pairs per segment, so the next segment starts at column 2 *
			// segment + 2, wrapping to 0 after the last pair.
			nextStart = trackSegment * 2 + 2;
			if (nextStart >= (game.segmentCount * 2)) {
				nextStart = 0;
			}
			// calculate start/end radius
			float dx = game.splinePoints[0][trackSegment * 2]
					- game.splinePoints[0][trackSegment * 2 + 1];
			float dz = game.splinePoints[2][trackSegment * 2]
					- game.splinePoints[2][trackSegment * 2 + 1];
			startRadius = (float) Math.sqrt(dx * dx + dz * dz) / 2f - 2f;
			dx = game.splinePoints[0][nextStart] - game.splinePoints[0][nextStart + 1];
			dz = game.splinePoints[2][nextStart] - game.splinePoints[2][nextStart + 1];
			endRadius = (float) Math.sqrt(dx * dx + dz * dz) / 2f - 2f;
		}
		// The boundary widens linearly along the segment; start 8, end 12 and parameter 0.25 give
		// 9, so innerBoundary becomes 4.
		boundaryRadius = startRadius + (endRadius - startRadius) * nearestTrackPoint[3];
		innerBoundary = boundaryRadius - 5;
		trackDistSq = (posX - nearestTrackPoint[0]) * (posX - nearestTrackPoint[0])
				+ (posZ - nearestTrackPoint[2]) * (posZ - nearestTrackPoint[2]);
		skidding = false;
		offTrack = false;
		// Past innerBoundary the car loses speed, slides and uses the lower grip limits at index
		// 1.
		if (trackDistSq > innerBoundary * innerBoundary && onRoad) {
			offTrack = true;
			sliding = true;
			shadowMesh.getVertexBuffer().setDefaultColor(0xFF002200);
			// Velocity drops by 40 percent per unit of time while off the track.
			velX -= velX * game.timeStep * 0.4f;
			velZ -= velZ * game.timeStep * 0.4f;
			// Past the outer radius the car is turned toward steerLeft's side, flipped in reverse,
			// unless the camera is locked.
			if (trackDistSq > boundaryRadius * boundaryRadius) {
				if (!game.cameraLocked) {
					int reverse = 1;
					if (gear == -1) {
						reverse = -1;
					}
					if (steerLeft) {
						yawRate -= reverse * 3.63f * game.timeStep;
						heading -= reverse * 0.91f * game.timeStep;
					} else {
						yawRate += reverse * 3.63f * game.timeStep;
						heading += reverse * 0.91f * game.timeStep;
					}
				}
				skidding = true;
				// Since trackDistSq exceeds boundaryRadius squared, the factor lies between 0 and
				// 1, so the car is pulled part of the way back toward the centre line and then
				// halved by driftFactor.
				float deltaX = (nearestTrackPoint[0] - posX)
						* (1 - (boundaryRadius * boundaryRadius) / (trackDistSq)) * driftFactor;
				float deltaZ = (nearestTrackPoint[2] - posZ)
						* (1 - (boundaryRadius * boundaryRadius) / (trackDistSq)) * driftFactor;
				int nextSegment = trackSegment + 1 < game.segmentCount ? trackSegment + 1 : 0;
				float trackDx = game.segmentMidpoint(0, nextSegment)
						- game.segmentMidpoint(0, trackSegment);
				float trackDz = game.segmentMidpoint(2, nextSegment)
						- game.segmentMidpoint(2, trackSegment);
				float len = (float) Math.sqrt(trackDx * trackDx + trackDz * trackDz);
				// (-dx, dz)/len is the segment direction in the posX/posZ frame, so the dot
				// product keeps only the velocity along the track and removes the part carrying
				// the car outward.
				float normalX = trackDx / -len;
				float normalZ = trackDz / len;
				float dot = velX * normalX + velZ * normalZ;
				velX = normalX * dot;
				velZ = normalZ * dot;
				this.posX = this.posX + deltaX;
				// The z correction is subtracted because deltaZ was measured in world z while posZ
				// is negated.
				this.posZ = this.posZ - deltaZ;
			}
			gripIndex = 1;
		} else {
			shadowMesh.getVertexBuffer().setDefaultColor(0xff333333);
			gripIndex = 0;
		}
		if (onRoad) {
			position[1] += verticalVel * game.timeStep;
			if (position[1] < nearestTrackPoint[1]) {
				// On the road, hitting the track height snaps the car onto it and adds the
				// penetration divided by timeStep to the upward speed; airborne is set whenever
				// the car is above the track.
				verticalVel += (nearestTrackPoint[1] - position[1]) / game.timeStep;
				position[1] = nearestTrackPoint[1];
				airborne = false;
			} else {
				airborne = true;
			}
			verticalVel = verticalVel - 17f * game.timeStep;
		} else {
			// Off the road, gravity is 9 instead of 17, and contact damps the vertical speed by 75
			// percent per unit of time.
			position[1] += verticalVel * game.timeStep;
			if (position[1] < nearestTrackPoint[1]) {
				position[1] = nearestTrackPoint[1];
				verticalVel = verticalVel - verticalVel * 0.75f * game.timeStep;
			} else {
				verticalVel = verticalVel - 9f * game.timeStep;
			}
		}
		if (skidding) {
			// canVibrate is set again only on a frame without skidding, which vibrateOnce may
			// depend on.
			game.vibrateOnce();
		} else {
			game.canVibrate = true;
		}
	}

	/*
	 * projects a point onto a track segment; returns the nearest point and its
	 * parameter along the segment in [3]
	 */

	private float[] nearestPointOnSegment(float px, float pz, int segmentIndex, boolean calcSide) {
		// Each segment runs between the midpoints of two consecutive segments, and the last wraps
		// to segment 0.
		float nextX = segmentIndex + 1 < game.segmentCount ? game.segmentMidpoint(0, segmentIndex + 1)
				: game.segmentMidpoint(0, 0);
		float nextY = segmentIndex + 1 < game.segmentCount ? game.segmentMidpoint(1, segmentIndex + 1)
				: game.segmentMidpoint(1, 0);
		float nextZ = segmentIndex + 1 < game.segmentCount ? game.segmentMidpoint(2, segmentIndex + 1)
				: game.segmentMidpoint(2, 0);
		float segX = nextX - game.segmentMidpoint(0, segmentIndex);
		float segZ = nextZ - game.segmentMidpoint(2, segmentIndex);
		float deltaX = px - game.segmentMidpoint(0, segmentIndex);
		float deltaZ = pz - game.segmentMidpoint(2, segmentIndex);
		float dot = deltaX * segX + deltaZ * segZ;
		float segLengthSq = segX * segX + segZ * segZ;
		if (calcSide) {
			// A positive 2D cross product puts the point on one side of the segment line.
			steerLeft = (segX * deltaZ) - (deltaX * segZ) > 0;
		}
		float[] nearestPoint = new float[4];
		// The parameter is not clamped, so 0 is the segment start, 1 is the next midpoint, and
		// values outside that range tell updateTrackSegment to move on.
		nearestPoint[3] = dot / segLengthSq;
		nearestPoint[0] = (game.segmentMidpoint(0, segmentIndex)) + (nearestPoint[3] * segX);
		nearestPoint[1] = (game.segmentMidpoint(1, segmentIndex))
				+ (nearestPoint[3] * (nextY - game.segmentMidpoint(1, segmentIndex)));
		nearestPoint[2] = (game.segmentMidpoint(2, segmentIndex)) + (nearestPoint[3] * segZ);
		return nearestPoint;
	}

	/*
	 * updates the car's transform and related visual elements
	 */

	public final void updateVisuals() {
		if (game.hasSpoiler) {
			// The spoiler's z scale grows with speed (speed 25 gives 1.0) and grows further by the
			// factor 1 + bounce while compressed.
			float fx = speed * (0.04f);
			if (compressed) { // stretch the spoiler while compressed
				fx *= 1 + bounce;
			}
			spoiler.setAlphaFactor((speed / topSpeed));
			spoiler.setScale((carWidth / 2f) - 0.1f, 0.9f, fx);
		}
		if (sliding && !airborne) {
			// The base matrix faces from position toward prevPosition and is rolled by -wheelSpin;
			// only its translation entries 3 and 11 are changed for each corner.
			float[] transformMatrix = MathUtil.lookAt(position[0], position[1], position[2], prevPosition[0],
					prevPosition[1], prevPosition[2], 0, 1, 0, 0.1f, 1, -wheelSpin);
			float translateX = transformMatrix[3];
			float translateZ = transformMatrix[11];
			float trackHalfWidthOffset = trackHalfWidth - 0.2f;
			float fx = (wheelInertia / 2f) - 0.2f;
			// Each corner offset is rotated by heading, with fx = 0.725 along one axis and the
			// track half-width (less 0.2 at the front) along the other.
			float finalX = fx * cosHeading - -trackHalfWidthOffset * -sinHeading;
			float finalZ = -trackHalfWidthOffset * cosHeading + (fx * -sinHeading);
			float finalMinusX = -fx * cosHeading - -trackHalfWidthOffset * -sinHeading;
			float finalMinusZ = -trackHalfWidthOffset * cosHeading + (-fx * -sinHeading);
			transformMatrix[3] = translateX + finalX;
			transformMatrix[11] = translateZ - finalZ;
			frontLeftCorner.set(transformMatrix);
			transformMatrix[3] = translateX + finalMinusX;
			transformMatrix[11] = translateZ - finalMinusZ;
			frontRightCorner.set(transformMatrix);
			trackHalfWidthOffset = -trackHalfWidth;
			finalX = fx * cosHeading - -trackHalfWidthOffset * -sinHeading;
			finalZ = -trackHalfWidthOffset * cosHeading + (fx * -sinHeading);
			finalMinusX = -fx * cosHeading - -trackHalfWidthOffset * -sinHeading;
			finalMinusZ = -trackHalfWidthOffset * cosHeading + (-fx * -sinHeading);
			transformMatrix[3] = translateX + finalX;
			transformMatrix[11] = translateZ - finalZ;
			rearLeftCorner.set(transformMatrix);
			transformMatrix[3] = translateX + finalMinusX;
			transformMatrix[11] = translateZ - finalMinusZ;
			rearRightCorner.set(transformMatrix);
			// wheelSpin grows by 4.09 per unit of time while sliding on the ground and is reset to
			// 0 otherwise.
			wheelSpin = wheelSpin + 4.09f * game.timeStep;
		} else {
			wheelSpin = 0;
		}
		if (game.hasReflections) {
			// The sign of each heading component picks which side and which end of the car the
			// side and end shadow quads move to.
			float orientLeft = -cosHeading;
			float orientForward = sinHeading;
			// The quads sit 0.45 below the car and go lower as the car rises above the track, so
			// they stay on the road surface.
			float carHeight = -0.45f - (position[1] - nearestTrackPoint[1]);
			wheelMeshes[0].setTranslation(0f, carHeight, 0f);
			wheelMeshes[1].setTranslation(orientLeft < 0 ? carWidth / 2f : -carWidth / 2f,
					carHeight, 0f);
			wheelMeshes[2].setTranslation(0f, carHeight,
					orientForward < 0 ? carLength / 2f : -carLength / 2f);
			Transform sideOrientation = new Transform();
			// The side quad's rotation flips with orientLeft and orientForward.
			sideOrientation.set(new float[] { -orientLeft, 0, 0, 0, 0, 1, 0, 0, -orientForward, 0, -1, 0, 0, 0, 0,
					1 });
			wheelMeshes[1].setTransform(sideOrientation);
			// orient the end shadow quad depending on the car's heading
			Transform frontOrientation = new Transform();
			frontOrientation.set(new float[] { -1, 0, orientLeft, 0, 0, 1, 0, 0, 0, 0, orientForward, 0, 0, 0, 0,
					1 });
			wheelMeshes[2].setTransform(frontOrientation);
		} else {
			// Without reflections, the single quad is moved 0.4 along the heading and kept at
			// track height.
			wheelMeshes[0].setTranslation(-cosHeading * 0.4f,
					-0.45f - (position[1] - nearestTrackPoint[1]), sinHeading * 0.4f);
		}
		if (game.started) { // update sensorgroup position if game has started
			float visualDistance = (float) Math
					.sqrt((position[0] - nearestTrackPoint[0]) * (position[0] - nearestTrackPoint[0])
							+ ((position[1] - nearestTrackPoint[1]) * (position[1] - nearestTrackPoint[1]))
							+ ((position[2] - nearestTrackPoint[2]) * (position[2] - nearestTrackPoint[2])));
			// The sensor group is placed at the nearest track point, faces the car and is scaled
			// along its axis by the distance to the car.
			float[] sensorMatrix = MathUtil.lookAt(nearestTrackPoint[0], nearestTrackPoint[1], nearestTrackPoint[2],
					position[0], position[1], position[2], 1, 0, 0, 1, 1, visualDistance);
			Transform sensorTransform = new Transform();
			sensorTransform.set(sensorMatrix);
			sensorGroup.setTransform(sensorTransform);
		}
		// orient car to track angle
		int currentSegment = trackSegment + 1;
		if (currentSegment >= game.segmentCount) {
			currentSegment = 0;
		}
		int nextSegment = currentSegment + 1;
		if (nextSegment >= game.segmentCount) {
			nextSegment = 0;
		}
		float segmentDx = game.segmentMidpoint(0, currentSegment)
				+ (game.segmentMidpoint(0, nextSegment) - game.segmentMidpoint(0, currentSegment))
						* nearestTrackPoint[3]
				- nearestTrackPoint[0];
		float segmentDy = game.segmentMidpoint(1, currentSegment)
				+ (game.segmentMidpoint(1, nextSegment) - game.segmentMidpoint(1, currentSegment))
						* nearestTrackPoint[3]
				- nearestTrackPoint[1];
		float segmentDz = game.segmentMidpoint(2, currentSegment)
				+ (game.segmentMidpoint(2, nextSegment) - game.segmentMidpoint(2, currentSegment))
						* nearestTrackPoint[3]
				- nearestTrackPoint[2];
		if (game.hasWheels) { // spin the wheel meshes
			int reverse = 1;
			if (gear == -1) {
				reverse = -1;
			}
			// The rims turn by speed * timeStep * 45.45 degrees each frame, and the axis flips in
			// reverse.
			rims[0].postRotate(speed * game.timeStep * 45.45f, 0, reverse, 0);
			rims[1].postRotate(speed * game.timeStep * 45.45f, 0, reverse, 0);
		}
		float[] finalTransform = MathUtil.lookAt(0, 0, 0, segmentDx, segmentDy, segmentDz, 0, 1, 0, 1, 1, 1);
		// MathUtil.lookAt returns a row-major matrix, so entries 3, 7 and 11 hold the translation.
		finalTransform[3] = position[0];
		finalTransform[7] = position[1];
		finalTransform[11] = position[2];
		worldTransform.set(finalTransform);
		// The yaw combines the car heading with the track direction, and the pitch and roll from
		// integratePhysics are applied to carMesh alone.
		float carYaw = (float) Math.toDegrees(-heading - Math.PI - MathUtil.atan2(segmentDx, segmentDz));
		carGroup.setOrientation(carYaw, 0, 1, 0);
		carMesh.setOrientation((float) Math.toDegrees(pitchAngle), 1, 0, 0);
		// shake the car while it is off the track
		if (offTrack) {
			// Off the track, roll gets a random change of up to ±0.035 radians each frame.
			rollAngle += (MathUtil.nextRandom() - 0.5f) * (0.07f);
		}
		carMesh.postRotate((float) Math.toDegrees(rollAngle), 0, 0, -1f);
		if (game.hasShadows) {
			// align the overlay texture with the camera and rotate it with speed
			Transform orientation = new Transform();
			game.cameraRig.root.getCompositeTransform(orientation);
			float[] matrix = new float[16];
			orientation.get(matrix);
			// Zeroing the translation keeps only the camera's rotation for the texture transform.
			matrix[3] = matrix[7] = matrix[11] = 0f;
			orientation.set(matrix);
			// The overlay turns faster at higher speed, and spinAngle is wrapped back below 360.
			spinAngle += speed * game.timeStep * 0.75f;
			if (spinAngle > 360f) {
				spinAngle -= 360f;
			}
			orientation.postRotate(spinAngle, 0, 0, -1f);
			overlayTexture.setTransform(orientation);
		}
	}

	/*
	 * helper. Sets the car's position.
	 */

	public final void setPosition(float startX, float startY, float startZ) {
		position[0] = startX;
		position[1] = startY;
		position[2] = startZ;
		posX = position[0];
		// posZ is stored negated to match the planar frame used by integratePhysics.
		posZ = -position[2];
	}

	/*
	 * simulate car physics
	 */

	private void integratePhysics() {
		float pitchBlend = 0;
		float rollBlend = 0;
		float forwardForce = 0;
		float lateralForce = 0;
		float lateralForceBase = 0;
		float forceX = 0;
		float gearFactor = 0;
		float normalizedForce = 0;
		sinHeading = (float) Math.sin(heading);
		cosHeading = (float) Math.cos(heading);
		// The direction of travel comes from the velocity components, with PI added when velZ is
		// negative and ±PI/2 when velZ is near zero.
		float velocityAngle = (float) (velZ > 0.0000001f ? MathUtil.atanApprox(velX / velZ)
				: velZ < -0.0000001f ? Math.PI + MathUtil.atanApprox(velX / velZ)
						: (Math.PI / 2) * signOf(velX));
		// Relative to the heading, velocityZ is the forward part of the speed and velocityY the
		// sideways part.
		float angleOfAttack = velocityAngle - heading;
		speed = (float) Math.sqrt(velX * velX + velZ * velZ);
		float velocityY = -speed * (float) Math.sin(angleOfAttack);
		float velocityZ = speed * (float) Math.cos(angleOfAttack);
		float targetSpeed = 0;
		float correctiveForce = 0;
		if (gear != 0) {
			// The drive pulls forward speed toward the gear's share of topSpeed scaled by
			// throttle; gear 3 at full throttle targets 0.8 * 60 = 48, and the pull is stronger
			// when springLength is larger and divided by the square of the ratio.
			targetSpeed = (gearRatios[(gear + 1)]) * topSpeed * throttle;
			correctiveForce = (targetSpeed - velocityZ) * springLength / MathUtil.nonZero(
					gearRatios[(gear + 1)] * gearRatios[(gear + 1)]);
			normalizedForce = throttle * Math.abs(velocityZ / targetSpeed);
		}
		float driveForce = forwardForce;
		if (gear == 0) {
			driveForce = 0;
			// In neutral nothing drives the car, and the engine load simply follows the throttle.
			normalizedForce = throttle;
		} else {
			driveForce = correctiveForce;
		}
		// Friction and brake always act against the forward motion, and the brake is divided by
		// timeStep so that it can stop the car within one step.
		forwardForce = driveForce - (frictionCoef + brake / game.timeStep) * signOf(velocityZ);
		// This is the sideways force needed to cancel side slip and follow the steering angle
		// within one step.
		lateralForceBase = (-velocityZ * steer * trackHalfWidth / steerRatio - velocityY)
				/ game.timeStep;
		// Going over the lateral grip limit clamps the force, marks the car as sliding and moves
		// the engine load halfway toward the throttle.
		if (Math.abs(lateralForceBase) > lateralForceLimits[gripIndex]) {
			lateralForceBase = lateralForceLimits[gripIndex] * signOf(lateralForceBase);
			normalizedForce = (throttle + normalizedForce) * 0.5f;
			sliding = true;
		} else {
			sliding = false;
		}
		if (Math.abs(forwardForce) > longForceLimits[gripIndex]) {
			forwardForce = longForceLimits[gripIndex] * signOf(forwardForce);
			normalizedForce = (throttle + normalizedForce) * 0.5f;
		}
		// Clamping the load to 0.07..1.2 keeps rpm between 560 and 9600 once it settles.
		if (normalizedForce < 0.07f) {
			normalizedForce = 0.07f;
		} else if (normalizedForce > 1.2f) {
			normalizedForce = 1.2f;
		}
		// rpm moves toward normalizedForce * engineStrength with weight timeStep * 8; at timeStep
		// 0.05 that is 40 percent of the target each step.
		rpm = normalizedForce * engineStrength * game.timeStep * 8f
				+ rpm * (1 - game.timeStep * 8f);
		gearFactor = gear == 0 ? 0
				: 2f / MathUtil.nonZero(Math.abs(gearRatios[(gear + 1)]) * topSpeed);
		lateralForce = (steer * velocityZ / MathUtil.nonZero(steerRatio) - yawRate
				+ velocityY * throttle * gearFactor) / game.timeStep;
		// The yaw change is capped more tightly as forward speed nears topSpeed; grip 0 at 30 of
		// 60 allows 10 * 30 / 60 = 5.
		float turningRate = brakeLimits[gripIndex] * (topSpeed - velocityZ)
				/ MathUtil.nonZero(topSpeed);
		if (Math.abs(lateralForce) > turningRate) {
			lateralForce = signOf(lateralForce) * turningRate;
		}
		// Pitch and roll are smoothed toward the clamped forces, so they lag behind sudden
		// changes.
		pitchBlend = game.timeStep * yawDamping;
		pitchAngle = pitchAngle * (1 - pitchBlend) + forwardForce / MathUtil.nonZero(
				longForceLimits[gripIndex] * rollScale * pitchInertia) * pitchBlend;
		rollBlend = game.timeStep * rollDamping;
		rollAngle = rollAngle * (1 - rollBlend) + lateralForceBase / MathUtil.nonZero(
				lateralForceLimits[gripIndex] * rollScale * wheelInertia) * rollBlend;
		// The car-frame forces are rotated into the planar world frame, and forwardForce is reused
		// for the world z component.
		forceX = forwardForce * sinHeading
				- lateralForceBase * cosHeading;
		forwardForce = forwardForce * cosHeading
				+ lateralForceBase * sinHeading;
		// Yaw rate, heading, velocity and position are updated in that order, so each step uses
		// the value just computed.
		yawRate += lateralForce * game.timeStep;
		heading += yawRate * game.timeStep;
		velX += forceX * game.timeStep;
		velZ += forwardForce * game.timeStep;
		posX += velX * game.timeStep;
		posZ += velZ * game.timeStep;
		// z is negated back to world z before the track lookup, which also changes velocity and
		// posX/posZ when the car is at the boundary.
		updateTrackSegment(posX, -posZ);
	}

	/*
	 * helper. handles keyboad input
	 */

	private void updateControls() {
		// Braking lowers the throttle to no less than 0.1 and raises the brake to 1, both at
		// throttleRate per unit of time; without braking the throttle climbs to 1 and the brake
		// falls to 0.
		if (inputKeys[1]) {
			throttle -= game.timeStep * throttleRate;
			if (throttle < 0.1f) {
				throttle = 0.1f;
			}
			brake = brake + game.timeStep * throttleRate;
			if (brake > 1) {
				brake = 1;
			}
		} else {
			throttle += game.timeStep * throttleRate;
			if (throttle > 1) {
				throttle = 1;
			}
			brake = brake - game.timeStep * throttleRate;
			if (brake < 0) {
				brake = 0;
			}
		}
		if (inputKeys[2]) {
			// The steering rate falls with speed; at speed 10 it is divided by 3.
			steer = steer - game.timeStep * steerRate / (1 + speed / 5);
		} else if (inputKeys[3]) {
			steer = steer + game.timeStep * steerRate / (1 + speed / 5);
		} else {
			// With no steering key held, steer decays toward 0 and snaps to 0 below 0.05.
			steer = steer - steer * 4.54f * game.timeStep;
			if (Math.abs(steer) < 0.05f) {
				steer = 0;
			}
		}
		if (steer < -maxSteerAngle) {
			steer = -maxSteerAngle;
		} else if (steer > maxSteerAngle) {
			steer = maxSteerAngle;
		}
		// An upshift happens once on the sixth call (shiftTimer == 5), when accelerating out of
		// neutral or reverse, or above 6000 rpm while not braking; gear stops at maxGear.
		if ((shiftTimer == 5) || (inputKeys[0] && gear <= 0) || (!inputKeys[1] && gear > 0 && rpm > 6000.0f)) {
			if (gear < maxGear) {
				gear += 1;
			}
		} else if ((inputKeys[1] && (gear) <= 1) || (rpm < 2000.0f && gear > 1)) {
			if (gear > (-1)) {
				gear -= 1;
			}
		}
		// shiftTimer counts up to 6 and then stays there, so the timed upshift happens only once.
		if (shiftTimer <= 5) {
			shiftTimer++;
		}
	}

	/**
	 * Returns 1, -1 or 0 for positive, negative or zero input, so forces clamped by it keep their
	 * sign and zero stays zero.
	 */
	private static int signOf(float v) {
		return (v > 0f ? 1 : (v < 0f ? -1 : 0));
	}
}
