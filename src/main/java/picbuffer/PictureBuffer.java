/*
 * Keeps at most capacity frames, keyed and ordered by their FacePicture. put stamps the insertion
 * order, copies the frame and evicts the worst entries; getPictures returns a snapshot map. Every
 * method synchronizes on the buffer.
 */
package picbuffer;

import java.util.Map;
import java.util.TreeMap;

/**
 * 最多保留 capacity 张质量最好的人脸帧；getPictures 按质量从好到差排列。
 */
public class PictureBuffer {

    private final int capacity;
    private final Counter counter = new Counter(0);
    private final TreeMap<FacePicture, byte[]> pictures = new TreeMap<>();

    public PictureBuffer(int capacity) {
        // A capacity of zero or less becomes 1, so the buffer always keeps the best frame.
        this.capacity = Math.max(1, capacity);
    }

    /** 存入帧的副本（预览缓冲区会被相机复用） */
    public synchronized void put(FacePicture picture, byte[] frame) {
        // order must be set before the TreeMap compares keys; distinct values stop a new entry
        // from replacing an equal-quality one.
        picture.order = counter.next();
        pictures.put(picture, frame.clone());
        while (pictures.size() > capacity) {
            // The last entry is the worst by compareTo, so eviction keeps the best capacity
            // frames.
            pictures.pollLastEntry();
        }
    }

    public synchronized Map<FacePicture, byte[]> getPictures() {
        return new TreeMap<>(pictures);
    }

    public synchronized void clear() {
        pictures.clear();
    }
}
