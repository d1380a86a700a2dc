package com.dratedor.yijian.mymap;

import java.util.LinkedList;

/**
 * Keeps the recent speeds of GPS fixes and derives from them the next GPS request interval: the
 * faster the move, the shorter the interval, so points stay about the same distance apart.
 */
public class LocatorOptimizer {
    private static final int MAX_SPEED_RECORDS = 10;
    private static final long MIN_REQ_INTERVAL = 1000;		// ms
    private static final long MAX_REQ_INTERVAL = 10000;	// ms
    private static final float DISTANCE_BETWEEN_REQ = 20;	// m

    private LinkedList<SpeedRecord> mSpeedRecords = new LinkedList<SpeedRecord>();

    private static class SpeedRecord {
        float speed;			// km/h
        boolean bFromNetwork;
    }

    public synchronized void AddOneSpeedRecord(float speed, boolean bFromNetwork) {
        SpeedRecord record = new SpeedRecord();
        record.speed = speed;
        record.bFromNetwork = bFromNetwork;
        mSpeedRecords.addLast(record);
        while (mSpeedRecords.size() > MAX_SPEED_RECORDS) {
            mSpeedRecords.removeFirst();
        }
    }

    /**
     * Averages the last nNum GPS speeds. Returns 0 when there is no GPS speed yet.
     */
    public synchronized long GetNextReqLocInterval(int nNum) {
        float fSum = 0;
        int nCount = 0;
        for (int i = mSpeedRecords.size() - 1; i >= 0 && nCount < nNum; i--) {
            SpeedRecord record = mSpeedRecords.get(i);
            if (record.bFromNetwork) {
                continue;
            }
            fSum += record.speed;
            nCount++;
        }
        if (nCount == 0) {
            return 0;
        }
        float fSpeed = fSum / nCount / 3.6f;	// m/s
        if (fSpeed <= 0) {
            return MAX_REQ_INTERVAL;
        }
        long lInterval = (long) (DISTANCE_BETWEEN_REQ / fSpeed * 1000);
        return Math.max(MIN_REQ_INTERVAL, Math.min(MAX_REQ_INTERVAL, lInterval));
    }
}
