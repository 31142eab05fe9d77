/*
 * Runs measure mode on the AR thread. The UI thread queues ADD, UNDO and DONE commands. Each
 * onFrame call then does four things in order: it refreshes the cached anchor positions, picks a
 * hit at the screen centre, applies the queued commands against the MeasureBook, and then either
 * returns a finished Capture or projects the lines into the overlay and publishes a new Summary.
 * The lastGood map is the shared state: every anchor the book holds has an entry, written on ADD
 * and removed on detach, and all anchor positions used for distances, projection and capture are
 * read from it. After DONE the session ignores further commands until reopen clears the pending
 * Done, and release detaches every anchor.
 */
package com.ixdenia.lenstamp.presence;

import android.media.Image;

import androidx.annotation.Nullable;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.DepthPoint;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.Pose;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.NotYetAvailableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The measure-mode state machine, run on the AR thread. Any thread may {@link #post} a
 * command; {@link #onFrame(Frame, int, int, MeasureOverlay)} drains the queue, creates anchors
 * from that frame's centre hit, projects every marker into the overlay, publishes a
 * {@link Summary}, and — once Done is pressed and either a photo was taken, the camera image
 * stayed unavailable for too many frames, or the wait window has elapsed — returns the
 * {@link Capture}.
 */
final class MeasureSession {

    /** Commands the UI thread hands to the AR thread. */
    enum Cmd { ADD, UNDO, DONE }

    /** Hits nearer than this to the camera are ignored. Metres. */
    private static final float MIN_HIT_M = 0.10f;
    /** Hits farther than this from the camera are ignored and reported as too far. Metres. */
    private static final float MAX_HIT_M = 8f;
    /**
     * A depth hit snaps to a usable plane hit on the same ray when their distances agree
     * within this. Metres.
     */
    private static final float PLANE_SNAP_M = 0.05f;
    /** How long after Done to keep waiting for a photo before saving measure-only. */
    private static final long DONE_WAIT_NS = 3_000_000_000L;
    /** Frames on which the camera image may be unavailable before giving up on the photo. */
    private static final int DONE_IMAGE_TRIES = 30;

    /**
     * Only onFrame takes commands off this queue and only reopen clears it, so post on the UI
     * thread never has to wait for the AR thread.
     */
    private final ConcurrentLinkedQueue<Cmd> commands = new ConcurrentLinkedQueue<>();
    private final MeasureBook<Anchor> book = new MeasureBook<>();
    /** Every anchor's position as last read while that anchor was tracking. */
    private final Map<Anchor, float[]> lastGood = new HashMap<>();
    /**
     * Scratch view and projection matrices that scene refills every frame instead of allocating
     * new ones.
     */
    private final float[] view = new float[16];
    private final float[] proj = new float[16];

    /**
     * Set on DONE and cleared only by reopen; while it is set, queued commands are thrown away and
     * every frame tries to build a capture.
     */
    private boolean doneRequested;
    /**
     * Frame timestamp in nanoseconds at which DONE was applied; it marks the start of the wait
     * window.
     */
    private long doneSinceNs;
    /**
     * Counts frames after Done on which the camera image was not yet available.
     */
    private int imageTries;
    /** Not-tracking state until the first frame is processed. */
    private Summary summary = new Summary(false, Reason.NOT_TRACKING, false, 0, true, false);

    /** UI thread. */
    void post(Cmd cmd) { commands.add(cmd); }

    /** Latest state of the bar; read by the Activity on the UI thread. */
    Summary summary() { return summary; }

    /**
     * @return the finished capture once Done has completed, else {@code null}.
     */
    @Nullable
    Capture onFrame(Frame frame, int surfaceW, int surfaceH, MeasureOverlay overlay) {
        final Camera camera = frame.getCamera();
        final boolean tracking = camera.getTrackingState() == TrackingState.TRACKING;

        // Keep each live anchor's pose current; a paused anchor keeps its last value.
        for (Map.Entry<Anchor, float[]> e : lastGood.entrySet()) {
            if (e.getKey().getTrackingState() == TrackingState.TRACKING) {
                e.setValue(e.getKey().getPose().getTranslation());
            }
        }

        // When there is no tracking or the surface has no size, no hit test runs, so centre stays
        // null, the reason stays NOT_TRACKING and ADD does nothing.
        HitResult centre = null;
        Reason reason = Reason.NOT_TRACKING;
        if (tracking && surfaceW > 0 && surfaceH > 0) {
            // Tests from the surface centre, where the reticle sits: a 1080x2340 surface is tested
            // at (540, 1170).
            final Hit hit = pick(frame.hitTest(surfaceW / 2f, surfaceH / 2f), camera);
            centre = hit.result;
            reason = hit.reason;
        }

        // Commands run after the hit test, so ADD uses this frame's centre hit; several ADDs
        // queued in one frame all use that same hit.
        for (Cmd c; (c = commands.poll()) != null; ) {
            if (doneRequested) continue; // commands after Done are drained and ignored
            switch (c) {
                case ADD:
                    // ADD is dropped silently unless there is a usable centre hit, the book has
                    // room, and, when an anchor is open, MeasureMath.tooShort accepts the closing
                    // segment; the lastGood entry is written before book.add, so every anchor in
                    // the book already has a position.
                    if (centre != null && book.canAdd() && !closesTooShort(centre)) {
                        Anchor a = centre.createAnchor();
                        lastGood.put(a, a.getPose().getTranslation());
                        book.add(a);
                    }
                    break;
                case UNDO:
                    // Detaching the anchors that undo removed also drops their lastGood entries.
                    detach(book.undo());
                    break;
                case DONE:
                    doneRequested = true;
                    doneSinceNs = frame.getTimestamp();
                    break;
            }
        }

        // Capture is tried after the commands, so a DONE applied on this frame can finish on the
        // same frame when an image is ready.
        if (doneRequested) {
            final Capture c = capture(frame, camera, tracking);
            if (c != null) return c;
        }

        // While the capture is still pending, the overlay keeps updating and the reason is forced
        // to NOT_TRACKING, so the reticle stays off.
        overlay.setScene(scene(camera, centre, surfaceW, surfaceH));
        summary = new Summary(tracking, doneRequested ? Reason.NOT_TRACKING : reason,
                book.open() != null, book.lines().size(), book.canAdd(), doneRequested);
        return null;
    }

    /**
     * Compares against the open anchor's cached position, so an open anchor that has stopped
     * tracking is measured from its last tracked place.
     */
    private boolean closesTooShort(HitResult next) {
        final Anchor open = book.open();
        if (open == null) return false;
        final float[] openPos = lastGood.get(open);
        return openPos != null
                && MeasureMath.tooShort(openPos, next.getHitPose().getTranslation());
    }

    /**
     * Clears a pending Done, its image retry count and any queued commands, so the next Done
     * starts a fresh capture.
     */
    void reopen() {
        doneRequested = false;
        imageTries = 0;
        commands.clear();
    }

    /** Detaches every anchor. */
    void release() { detach(book.clear()); }

    // --- hit policy ----------------------------------------------------------------------

    /** Why there is or isn't a usable centre hit; {@code NONE} means the reticle is on. */
    enum Reason { NONE, NOT_TRACKING, NO_SURFACE, TOO_FAR }

    /**
     * Pairs the chosen hit, or null when none qualifies, with the Reason the bar shows.
     */
    private static final class Hit {
        final HitResult result;
        final Reason reason;

        Hit(HitResult r, Reason why) { result = r; reason = why; }
    }

    /**
     * Goes through the hits in list order. The range check comes first: a hit beyond 8 m sets
     * sawTooFar, and one nearer than 0.10 m is skipped without a reason. Plane, depth-point and
     * oriented-point hits then pass or fail by their own rules, and the first hit that passes is
     * chosen.
     */
    private static Hit pick(List<HitResult> hits, Camera camera) {
        HitResult best = null;
        HitResult planeUnderDepth = null;
        boolean sawTooFar = false;
        for (HitResult h : hits) {
            final float d = h.getDistance();
            if (d > MAX_HIT_M) {
                sawTooFar = true;
                continue;
            }
            if (d < MIN_HIT_M) continue;
            final Trackable t = h.getTrackable();
            final boolean ok;
            if (t instanceof Plane) {
                ok = usablePlane((Plane) t, h.getHitPose(), camera);
                // Only the first usable plane hit is kept as the snap target; if it came before
                // any usable depth hit, it is already the chosen hit.
                if (ok && planeUnderDepth == null) planeUnderDepth = h;
            } else if (t instanceof DepthPoint) {
                ok = t.getTrackingState() == TrackingState.TRACKING;
            } else if (t instanceof Point) {
                // A feature point counts only when ARCore estimated a surface normal for it.
                ok = ((Point) t).getOrientationMode()
                        == Point.OrientationMode.ESTIMATED_SURFACE_NORMAL;
            } else {
                ok = false; // any other kind of trackable can't place a point
            }
            if (ok && best == null) best = h;
        }
        // TOO_FAR is reported only when nothing usable was found and at least one hit was out of
        // range: hits at 9 m and 0.05 m give TOO_FAR, while a single hit at 0.05 m gives
        // NO_SURFACE.
        if (best == null) {
            return new Hit(null, sawTooFar ? Reason.TOO_FAR : Reason.NO_SURFACE);
        }
        // A depth hit that lies at about the same distance as a usable plane hit snaps to
        // the plane.
        if (best.getTrackable() instanceof DepthPoint && planeUnderDepth != null
                && Math.abs(planeUnderDepth.getDistance() - best.getDistance()) <= PLANE_SNAP_M) {
            // A depth hit at 1.20 m with a usable plane hit at 1.23 m differs by 0.03 m, which is
            // within 0.05 m, so the plane hit is returned; with the plane at 1.30 m the depth hit
            // is kept.
            return new Hit(planeUnderDepth, Reason.NONE);
        }
        return new Hit(best, Reason.NONE);
    }

    /**
     * Usable = tracking, not subsumed, hit inside its polygon, AND facing the camera (dot > 0).
     */
    private static boolean usablePlane(Plane plane, Pose pose, Camera camera) {
        if (plane.getTrackingState() != TrackingState.TRACKING
                || plane.getSubsumedBy() != null) return false;
        if (!plane.isPoseInPolygon(pose)) return false;
        final float[] y = pose.getYAxis();
        final float[] cam = camera.getPose().getTranslation();
        final float[] p = pose.getTranslation();
        // Takes the dot product of the vector from the hit to the camera with the plane normal,
        // which is the pose's Y axis. For a floor with normal (0,1,0) hit at y=0 and a camera at
        // y=1.4 the result is 1.4, so the plane is usable; seen from below, the result is
        // negative.
        return (cam[0] - p[0]) * y[0] + (cam[1] - p[1]) * y[1] + (cam[2] - p[2]) * y[2] > 0f;
    }

    // --- capture -------------------------------------------------------------------------

    private Capture capture(Frame frame, Camera camera, boolean tracking) {
        // The wait window is compared in frame nanoseconds: 3,000,000,000 ns is 3 s after Done.
        final boolean windowElapsed =
                frame.getTimestamp() - doneSinceNs > DONE_WAIT_NS;
        // Without tracking, no photo is attempted; the capture waits for the window to run out and
        // then saves measure-only.
        if (!tracking && !windowElapsed) return null;

        CameraPhoto.Raw raw = null;
        float[] focal = null, principal = null, pose = null;
        if (tracking) {
            // acquireCameraImage() throws rather than returning null while no image is ready.
            try (Image img = frame.acquireCameraImage()) {
                raw = CameraPhoto.copy(img);
            } catch (NotYetAvailableException warming) {
                // Returning null retries on the next frame; after 30 unavailable frames, or once
                // the window has passed, raw stays null and the save goes ahead without a photo.
                if (++imageTries < DONE_IMAGE_TRIES && !windowElapsed) return null;
            }
            if (raw != null) {
                // The intrinsics and pose are read from the same frame as the image, and only when
                // a photo was copied.
                final CameraIntrinsics in = camera.getImageIntrinsics();
                focal = in.getFocalLength();
                principal = in.getPrincipalPoint();
                pose = new float[16];
                camera.getPose().toMatrix(pose, 0);
            }
        }

        // Only completed lines are saved, using the cached endpoint positions; an open anchor
        // without a partner is left out.
        final List<float[]> lines = new ArrayList<>();
        for (MeasureBook.Line<Anchor> l : book.lines()) {
            final float[] a = lastGood.get(l.a);
            final float[] b = lastGood.get(l.b);
            lines.add(new float[]{a[0], a[1], a[2], b[0], b[1], b[2]});
        }
        // atMs is wall-clock time, unlike the frame timestamps used for the wait window.
        return new Capture(lines, raw, focal, principal, pose, System.currentTimeMillis());
    }

    // --- overlay projection --------------------------------------------------------------

    private MeasureOverlay.Scene scene(Camera camera, HitResult centre, int w, int h) {
        // Returns the empty scene for a surface with no size, before touching the matrices.
        if (w <= 0 || h <= 0) return MeasureOverlay.Scene.EMPTY;
        camera.getViewMatrix(view, 0);
        camera.getProjectionMatrix(proj, 0, MeasureMath.NEAR_M, MeasureMath.FAR_M);

        final List<float[]> segs = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        final List<float[]> marks = new ArrayList<>();
        // out and pt are scratch buffers that get overwritten, so every accepted result is cloned
        // before it is stored.
        float[] out = new float[4], pt = new float[2];

        for (MeasureBook.Line<Anchor> l : book.lines()) {
            final float[] a = lastGood.get(l.a);
            final float[] b = lastGood.get(l.b);
            // A label is added only together with its segment, so labels and segments keep the
            // same index; endpoint marks are tested on their own, so a mark can show while its
            // segment is off screen.
            if (MeasureMath.segmentOnScreen(view, proj, a, b, w, h, out)) {
                segs.add(out.clone());
                labels.add(MeasureMath.formatLength(MeasureMath.distance(a, b)));
            }
            if (MeasureMath.pointOnScreen(view, proj, a, w, h, pt)) marks.add(pt.clone());
            if (MeasureMath.pointOnScreen(view, proj, b, w, h, pt)) marks.add(pt.clone());
        }

        // Holds the index in segs of the live segment from the open anchor to the centre hit, or
        // -1 when that segment is not drawn; with three completed segments on screen it becomes 3.
        int openIndex = -1;
        final Anchor open = book.open();
        if (open != null) {
            final float[] oa = lastGood.get(open);
            if (MeasureMath.pointOnScreen(view, proj, oa, w, h, pt)) marks.add(pt.clone());
            if (centre != null) {
                final float[] ca = centre.getHitPose().getTranslation();
                if (MeasureMath.segmentOnScreen(view, proj, oa, ca, w, h, out)) {
                    openIndex = segs.size();
                    segs.add(out.clone());
                    labels.add(MeasureMath.formatLength(MeasureMath.distance(oa, ca)));
                }
            }
        }
        // Flattens segments to four floats each and marks to two, so three segments become a
        // 12-float array.
        final float[] lines = new float[segs.size() * 4];
        for (int i = 0; i < segs.size(); i++) System.arraycopy(segs.get(i), 0, lines, i * 4, 4);
        final float[] pts = new float[marks.size() * 2];
        for (int i = 0; i < marks.size(); i++) System.arraycopy(marks.get(i), 0, pts, i * 2, 2);
        return new MeasureOverlay.Scene(lines, labels.toArray(new String[0]), pts, openIndex,
                centre != null);
    }

    /**
     * Each cache entry is removed before its anchor is detached, so lastGood never keeps a
     * detached anchor.
     */
    private void detach(List<Anchor> anchors) {
        for (Anchor a : anchors) {
            lastGood.remove(a);
            a.detach();
        }
    }

    /** Published to the UI after every frame; compared by value. */
    static final class Summary {
        final boolean tracking;
        final Reason reason;
        final boolean hasOpen;
        final int lines;
        final boolean canAdd;
        /**
         * Mirrors doneRequested: the session is waiting to finish a capture.
         */
        final boolean holding;

        Summary(boolean tracking, Reason reason, boolean hasOpen, int lines, boolean canAdd,
                boolean holding) {
            this.tracking = tracking;
            this.reason = reason;
            this.hasOpen = hasOpen;
            this.lines = lines;
            this.canAdd = canAdd;
            this.holding = holding;
        }

        boolean reticleOn() { return reason == Reason.NONE; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Summary)) return false;
            final Summary s = (Summary) o;
            return tracking == s.tracking && reason == s.reason && hasOpen == s.hasOpen
                    && lines == s.lines && canAdd == s.canAdd && holding == s.holding;
        }

        @Override
        public int hashCode() {
            return Objects.hash(tracking, reason, hasOpen, lines, canAdd, holding);
        }
    }

    /** The measured lines plus, when one was taken, the photo and its camera data. */
    static final class Capture {
        /** Per line: world coords flattened {ax,ay,az,bx,by,bz}, metres. */
        final List<float[]> lines;
        /** {@code null} iff {@link #pose} is — measure-only save. */
        @Nullable final CameraPhoto.Raw photo;
        /**
         * Focal length and principal point from the camera image intrinsics; both are null on a
         * measure-only save.
         */
        @Nullable final float[] focal, principal;
        /** Column-major camera pose. Null on a measure-only save. */
        @Nullable final float[] pose;
        final long atMs;

        Capture(List<float[]> lines, @Nullable CameraPhoto.Raw photo,
                @Nullable float[] focal, @Nullable float[] principal,
                @Nullable float[] pose, long atMs) {
            this.lines = lines;
            this.photo = photo;
            this.focal = focal;
            this.principal = principal;
            this.pose = pose;
            this.atMs = atMs;
        }
    }
}
