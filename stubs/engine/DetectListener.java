/*
 * Stand-in for the liveness engine's per-frame listener (engine.DetectListener, part of the native
 * engine that no registry serves); see LiveDetector.
 */
package engine;

public interface DetectListener {

    /** A submitted frame with one face counted toward the current action. */
    void onDetected(int action, int faceFrames);
}
