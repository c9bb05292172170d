/*
 * Places one trackside item described by a five-value record and queues its image. project() turns
 * segment and lateral into screen coordinates with the same camera math as the road, and sets
 * scale and visible. draw() then picks a size frame from scale and queues the matching frameTable
 * rectangle. Both methods return at once for a collected item, so it is neither projected nor
 * drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 赛道上的物品：投影到屏幕并加入绘制队列
public class Pickup {

    int x, y;
    boolean collected;
    byte kind = 0;
    byte type;
    /**
     * scale starts at 100, so an item drawn before its first projection uses the largest frame;
     * frame_count is the number of five-entry groups that the animation cycles through.
     */
    int scale = 100, half, frame_offset = 0, frame, frame_count = 1; // frame_count：动画帧数
    int animCounter;
    int height, h0;
    Image ImageSpark;
    boolean visible;
    /**
     * Nine item types, each with five {x, y, width, height} rectangles ordered from smallest to
     * largest; the index frame + animCounter*5 selects one, so each extra animation frame needs
     * another group of five.
     */
    static byte[][][] frameTable = {
        {{0, 10, 5, 9}, {5, 6, 7, 13}, {12, 4, 7, 15}, {19, 2, 9, 17}, {28, 0, 9, 19}},
        {{0, 0, 4, 2}, {5, 0, 4, 3}, {10, 0, 8, 4}, {19, 0, 10, 4}, {30, 0, 15, 5}},
        {{38, 24, 4, 7}, {32, 18, 6, 13}, {24, 14, 8, 17}, {14, 8, 10, 23}, {0, 0, 14, 31}},
        {{96, 0, 12, 22}, {89, 26, 19, 32}, {65, 18, 24, 40}, {35, 10, 30, 48}, {0, 0, 35, 58}},
        {{104, 0, 17, 23}, {100, 25, 21, 31}, {74, 19, 25, 37}, {40, 8, 33, 48}, {0, 0, 39, 56}},
        {{119, 0, 22, 15}, {116, 15, 25, 26}, {84, 12, 32, 29}, {46, 6, 38, 35}, {0, 0, 46, 41}},
        {{69, 0, 15, 27}, {85, 0, 24, 45}, {87, 54, 30, 57}, {50, 40, 35, 71}, {0, 19, 48, 92}},
        {{102, 0, 17, 19}, {120, 0, 28, 30}, {109, 30, 39, 43}, {59, 20, 49, 53}, {0, 10, 59, 63}},
        {{59, 0, 12, 17}, {71, 0, 17, 27}, {65, 27, 23, 37}, {36, 18, 29, 46}, {0, 11, 36, 53}},
    };

    /**
     * The record holds the segment, the lateral offset, the type, the height above the road and a
     * collected flag, where 1 means already taken.
     */
    public Pickup(int it[]) {
        segment = it[0];
        lateral = it[1];//横向位置
        type = (byte) it[2];
        height = it[3];//与地面高度差
        collected = it[4] == 1;
    }

    int segment, lateral, worldX, worldY, worldZ = 0, screenX, screenY, depthRel, depth, relHeight;

    // 计算物品的屏幕坐标
    public void project() {
        if (collected) {
            return;
        }
        visible = false;
        if ((((segment - Track.playerSeg) >= 0 && (segment - Track.playerSeg) < 50)
                || ((segment - Track.playerSeg) < 0 && (segment - Track.playerSeg + Track.track.length) < 50))) {
            int road = Track.atan2Deg(Track.track[Track.wrapIndex(segment + 10)][1] - Track.track[Track.wrapIndex(segment)][1],
                    Track.track[Track.wrapIndex(segment + 10)][0] - Track.track[Track.wrapIndex(segment)][0]) + 90;
            worldX = Track.track[segment][0] + ((lateral * Track.cosDeg(road)) >> 16); // 世界坐标（在道路两侧采样）
            worldY = Track.track[segment][1] + ((lateral * Track.sinDeg(road)) >> 16);
            worldZ = -Track.track[segment][2];
            depthRel = ((Track.camY - worldY) * Track.sinHeading + (worldX - Track.camX) * Track.cosHeading) >> 16;
            depth = ((worldY - Track.camY) * Track.cosHeading + (worldX - Track.camX) * Track.sinHeading) >> 16;
            relHeight = worldZ - Track.camAltitude; // 垂直差值
            // Depths at or behind the near plane are skipped and leave visible false.
            if (Track.horizonDist + depth > 0) {
                // 屏幕转换
                scale = 4000 * Track.viewWidth / (Track.horizonDist + depth) / Track.fixedOne;

                screenY = depth * (Track.cameraHeight - relHeight) / (Track.horizonDist + depth);
                screenX = depthRel * Track.horizonDist / (Track.horizonDist + depth);
                screenY = screenY * Track.viewWidth / Track.fixedOne;
                screenY = Track.horizonBase - screenY;
                screenX = screenX * Track.viewWidth / Track.fixedOne;
                screenX += Track.centerX;
                screenY += Track.viewHeight - Track.horizonBase;
                screenY += Track.cameraOffset;
                if (screenY > Track.viewHeight - Track.horizonBase) {
                    visible = true;
                }
            }
        }
    }

    public void draw(Graphics g) {
        if (collected) {
            return;
        }
        animCounter++;
        if (animCounter >= frame_count) {
            animCounter = 0;
        }
        // 按缩放选择帧
        if (scale >= 100) {
            frame = 4;
        } else if (scale > 80) {
            frame = 3;
        } else if (scale > 60) {
            frame = 2;
        } else if (scale > 40) {
            frame = 1;
        } else if (scale > 0) {
            frame = 0;
        }
        y = 15 * scale / 100;
        h0 = 16 * scale / 100;
        if (visible) {
            // The depth key is the player segment minus the item segment, wrapped when the item
            // lies past the track start: with 400 segments, player 398 and item 5 give 393, which
            // becomes -7.
            frame_offset = Track.playerSeg - segment; //将其加入绘制队列（使用预计算的屏幕坐标）
            if (frame_offset > 12) {
                frame_offset -= Track.track.length;
            }
            // Type 0 rises 4 units on one tick in four (tick % 4 == 3); that lift and the item's
            // height are both scaled by scale/100, like the sprite.
            Renderer.enqueueByteRegion(89 + type, screenX - frameTable[type][frame + animCounter * 5][2] / 2,
                    screenY - (height + ((type == 0) ? (GameCanvas.tick % 4 > 2 ? 4 : 0) : 0)) * scale / 100,
                    frameTable[type][frame + animCounter * 5],
                    36, (byte) 0, frame_offset);
        }
    } // END draw
}
