/*
 * Cuts a queue of stroke points into parts of at most DoodleView.MAX_PART_LENGTH pixels of path
 * length, and turns a part into a Path. Points are taken from the front of the shared queue. A
 * segment that crosses the limit is split at an interpolated point, which ends the part, while the
 * segment's end point stays queued for the next part. The refill methods clear a part before
 * filling it, and can seed it with the previous part's last point so that consecutive parts join.
 */
package com.mitara.handinhand.doodle;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.LinkedList;

public class DoodleUtils {

    static EventHolder moveHolder;

    /**
     * Returns false when the queue is empty. With a link, a single queued point is enough, because
     * the part is no longer empty.
     */
    public static boolean refillDoodlePart(EventHolder link, DoodlePart part,
            LinkedList<EventHolder> holders) {
        resetPart(part);
        if (holders.size() == 0) {
            return false;
        }

        if (link != null) {
            part.holders.add(link);
        }

        return fillDoodlePart(part, holders);
    }

    public static boolean refillDoodlePart(DoodlePart part, LinkedList<EventHolder> holders) {
        resetPart(part);

        return fillDoodlePart(part, holders);
    }

    private static void resetPart(DoodlePart part) {
        if (part.currentLength != 0 || !part.holders.isEmpty()) {
            part.currentLength = 0;
            part.holders.clear();
        }
    }

    public static boolean fillDoodlePart(DoodlePart part, LinkedList<EventHolder> holders) {
        if (holders.isEmpty()) {
            return false;
        }

        EventHolder start;
        EventHolder end;

        // A fresh part needs a start point and at least one more point, so a lone queued point is
        // left where it is.
        if (part.holders.isEmpty()) {
            if (holders.size() == 1) {
                return false;
            }
            start = holders.removeFirst();
            part.holders.add(start);
        }

        start = part.holders.getLast();
        while (part.currentLength < DoodleView.MAX_PART_LENGTH && !holders.isEmpty()) {
            end = holders.getFirst();
            // A move-type point begins a new stroke: it joins the part without adding length, and
            // later segments are measured from it.
            if (end.eventType == DoodleView.EVENT_TYPE_MOVE) {
                moveHolder = end;
                holders.removeFirst();
                part.holders.add(end);
                start = end;
                continue;
            }
            float surplusLength = DoodleView.MAX_PART_LENGTH - part.currentLength;

            float totalLength = PointF.length(end.point.x - start.point.x, end.point.y - start.point.y);
            if (totalLength <= surplusLength) {
                holders.removeFirst();
                part.holders.add(end);
                // On a near-exact fit the length snaps to the maximum, so callers that compare
                // currentLength with MAX_PART_LENGTH see the part as full.
                if (Math.abs(totalLength - surplusLength) < 0.0000001f) {
                    part.currentLength = DoodleView.MAX_PART_LENGTH;
                    break;
                } else {
                    part.currentLength += totalLength;
                }
                start = end;
                continue;
            }

            // Example: with 1.5 to spare, going from (0,0) toward (3,4) gives totalLength 5, scale
            // 0.3 and a new point at (0.9,1.2).
            float scale = surplusLength / totalLength;

            float offsetX = Math.abs((end.point.x - start.point.x) * scale);
            float resultX = end.point.x > start.point.x ? start.point.x + offsetX : start.point.x
                    - offsetX;

            float offsetY = Math.abs((end.point.y - start.point.y) * scale);
            float resultY = end.point.y > start.point.y ? start.point.y + offsetY : start.point.y
                    - offsetY;
            PointF point = new PointF(resultX, resultY);
            EventHolder holder = new EventHolder(point, DoodleView.EVENT_TYPE_QUAD);
            part.holders.add(holder);
            part.currentLength = DoodleView.MAX_PART_LENGTH;

            return true;
        }

        return true;
    }

    public static void fillPath(Path path, DoodlePart part) {
        path.reset();
        EventHolder last = null;
        for (EventHolder holder : part.holders) {
            // Each quad uses the previous point as its control point, which lies on the segment's
            // own start, so the segment is drawn as a straight line.
            if (last == null || holder.eventType == DoodleView.EVENT_TYPE_MOVE) {
                path.moveTo(holder.point.x, holder.point.y);
            } else {
                path.quadTo(last.point.x, last.point.y, holder.point.x, holder.point.y);
            }
            last = holder;
        }
    }
}
