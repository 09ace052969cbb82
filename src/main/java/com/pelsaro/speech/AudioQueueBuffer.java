/*
 * Fixed byte buffer filled from the start and counted in whole blocks: it reads as empty until it
 * holds one block and as full once less than one block of room is left. Players and recorders
 * rotate several of these, and the reading side calls reset to hand a slot back.
 */
package com.pelsaro.speech;

import android.util.Log;

public class AudioQueueBuffer {

    private int capacity;
    private int size;
    private int blockSize;
    private byte[] data;

    public AudioQueueBuffer(int cap, int blocksize)
    {
        capacity = cap;
        blockSize = blocksize;
        // Capacity is rounded down to a whole number of blocks, e.g. cap 10000 with block 3000
        // gives 9000; blockSize must not be zero.
        capacity = (capacity / blockSize) * blockSize;
        data = new byte[capacity];
        size = 0;
    }

    public void appendData(byte[] buf, int bufsize)
    {
        // Bytes beyond the free space are dropped, not kept for later.
        if (bufsize > capacity - size) {
            bufsize = capacity - size;
            Log.e("AudioQueueBuffer", "No more space for appending data, some data may be lost!");
        }
        System.arraycopy(buf, 0, data, size, bufsize);
        size += bufsize;
    }

    public int getCapacity()
    {
        return capacity;
    }

    public byte[] getData()
    {
        // The internal array itself; only the first getSize bytes are valid.
        return data;
    }

    public int getSize()
    {
        return size;
    }

    public boolean isEmpty()
    {
    	return size < blockSize;
    }

    public boolean isFull()
    {
        return capacity - size < blockSize;
    }

    public void reset() {
        size = 0;
    }

    public void setSize(int sz)
    {
        size = sz;
        if (size > capacity) {
            size = capacity;
        }
    }
}
