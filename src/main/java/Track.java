/*
 * Holds the loaded track as a shared table of (x, y, z) points and draws the road as seen from the
 * player's position. loadMap fills track from /map.dat. steerHeading updates the player's speed
 * and sideways drift. renderRoad advances playerSeg by speed, sets the shared camera values (camX,
 * camY, camAltitude, heading, cosHeading, sinHeading) and queues ground, road and line strips for
 * the 50 segments ahead. Opponent and Pickup read those camera statics, so their projections use
 * whatever the latest renderRoad call left there. The angle helpers use a 91-entry sine table and
 * measure degrees from +y toward +x.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 赛道：从赛道文件加载赛道点并投影绘制路面
public final class Track {

    static int viewWidth //显示宽度和高度用于投影计算，在构造函数中设置
            , viewHeight;
    // 各关卡的地面颜色，每关四档
    static int[][] palette = {
        {0xecf9ff, 0xdaedfb, 0xcfdfff, 0xc1d7fe},
        {0xd1a783, 0xcb9e78, 0xc09173, 0xb48266},
        {0x91a37d, 0x879c73, 0x829770, 0x798d68},
        {0x53b96f, 0x3aa651, 0x3c964e, 0x3b8344},
        {0xfdffac, 0xfdffa0, 0xfdff90, 0xfdf0a0}
    };

    public void clearTrack() {
        track = null;
    }

    short w, h;
    public static short[][] track;                     // 赛道点 (x, y, z)
    byte mode;
    Image image, altImage;
    public static int playerSeg = 0;                  // 玩家所在段索引
    public static int clipY = 0;                      // 已绘制的最高屏幕行
    public static int cameraLateral = 0;              // 相机相对道路中心的横向偏移
    public static int reserved = 0;
    public static int cameraOffset = 0;               // 屏幕纵向偏移
    public static int camX, camY, camAltitude;        // 相机位置
    public static int heading = 0;                    // 相机朝向角

    public static final int maxLean = 120;    // 最大横向偏移
    public static final int horizonDist = 40; // 投影近平面距离
    public static final int cameraHeight = 70;                                      // 相机高度
    public static final int fixedOne = 128;                                         // 定点数1.0
    public static final int horizonFactor = 64;                                     // 地平线位置系数（/fixedOne）
    public static final int nearLimit = 50;                                         // 可见段数
    /**
     * These initialisers run while viewWidth is still 0, so centerX and horizonBase stay 0 until
     * the constructor recomputes them; halfWidth is not recomputed there.
     */
    public static int centerX = viewWidth >> 1,// 中心X坐标
            halfWidth = viewWidth, horizonBase = horizonFactor * viewWidth / fixedOne;    //屏幕宽度，地平线基线
    public static int cosHeading    //投影临时变量
            , sinHeading, projX = 0, projY = 0,
            lateralOffset, depthZ, relHeight, projZ = 0,
            segHeight, screenX, screenY, segmentOffset;
    public static boolean visibleFlag;
    public static int firstScreenY = 0;
    public static int steeredHeading = 0;
    public static int scaleFactor = 0;
    public static int roadWidth;

    static MidiPlayer[] layers = new MidiPlayer[4];
    public static byte trackIndex = 0;
    /**
     * Entry i is sin(i degrees) times 65536, so index 30 holds 32767 and index 90 holds 65536.
     */
    private static final int[] sineTable = {
        // sin(0..90度) 的16.16定点值，共91个
        0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772,
        32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963,
        55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286,
        65376, 65446, 65496, 65526, 65536,
    };

    /**
     * The view size is static, so constructing a Track changes it for every projection.
     */
    public Track(int w, int h) {
        viewWidth = w;
        viewHeight = h;

        centerX = viewWidth >> 1;
        horizonBase = horizonFactor * viewWidth / fixedOne;
    }

    // 计算循环索引
    public static int wrapIndex(int t) {
        // Needs a loaded, non-empty track; with 400 points, -5 gives 395 and 405 gives 5.
        while (t < 0) {
            t += track.length;
        }
        return (t) % track.length;
    }

    /**
     * The heading change is limited to 60 degrees either way and turned into a sideways drift of
     * up to 12 units per call. Reaching ±120 cancels the turn and halves speed. The result goes to
     * steeredHeading, and heading is left unchanged.
     */
    void steerHeading(int targetHeading) {
        // 玩家车速逐渐趋向目标速度
        if (GameCanvas.instance.gameEngine.playerCar.speed < GameCanvas.instance.gameEngine.playerCar.maxSpeed) {
            // speed rises one step every N ticks, with N = (level5 + level7 - 33)/3 + 3; sums
            // of 33 and 45 give 3 and 7. Sums of 22 to 24 make N zero, and the modulo throws.
            if (GameCanvas.tick % ((GameCanvas.upgradeLevels[GameCanvas.chosenCar][5] + GameCanvas.upgradeLevels[GameCanvas.chosenCar][7] - 33) / 3 + 3) == 0) {
                GameCanvas.instance.gameEngine.playerCar.speed += 1;
            }
        } else if (GameCanvas.instance.gameEngine.playerCar.speed > GameCanvas.instance.gameEngine.playerCar.maxSpeed) {
            GameCanvas.instance.gameEngine.playerCar.speed -= 1;
        }
        
        // 按键转向
        if (RaceGame.steerLeft) {
            // Adding 355 and taking % 360 turns the target by -5 degrees without going negative
            // for targets from 0 to 359.
            targetHeading += 355; // 相当于-5度
            targetHeading %= 360;
        }
        if (RaceGame.steerRight) {
            targetHeading += 5;
            targetHeading %= 360;
        }
        
        // turn lies in 0..359, and values above 180 mean the target is on the other side of
        // heading and are limited to 300. For example, heading 90 with target 80 gives 350, which
        // adds (360-350)/5 = 2 to cameraLateral; target 100 gives 10, which subtracts 2.
        int turn = (targetHeading - heading + 360) % 360; //朝向角差值
        if (turn > 180) {
            if (turn < 300) {
                targetHeading = (heading + 300) % 360;
                turn = 300;
            }
            cameraLateral += (360 - turn) / 5;               //横向偏移累加
            if (cameraLateral > maxLean) {
                cameraLateral = maxLean;
                targetHeading = heading;
                GameCanvas.instance.gameEngine.playerCar.speed /= 2;
            }    // 掉速
        } else {
            if (turn > 60) {
                targetHeading = (heading + 60) % 360;
                turn = 60;
            }
            cameraLateral -= turn / 5;               //横向偏移累减
            if (cameraLateral < -maxLean) {
                cameraLateral = -maxLean;
                targetHeading = heading;
                GameCanvas.instance.gameEngine.playerCar.speed /= 2;
            }    //掉速
        }
        steeredHeading = targetHeading;
    }

    void renderRoad(Graphics g) {
        int segIndex;
        // Moves playerSeg to the first segment whose squared 3D distance reaches speed
        // squared, so speed acts as distance per frame. At 0 the player stays put.
        if (RaceGame.countdown == 0) {
            // 根据速度推进至足够远的段
            for (segIndex = playerSeg; ((((track[playerSeg][1] - track[segIndex][1]) * (track[playerSeg][1] - track[segIndex][1]))
                    + ((track[playerSeg][0] - track[segIndex][0]) * (track[playerSeg][0] - track[segIndex][0]))
                    + ((track[playerSeg][2] - track[segIndex][2]) * (track[playerSeg][2] - track[segIndex][2]))) < GameCanvas.instance.gameEngine.playerCar.speed * GameCanvas.instance.gameEngine.playerCar.speed);
                    segIndex++, segIndex = wrapIndex(segIndex)) {
            }

            playerSeg = segIndex;
        }
        //定义相机
        heading = atan2Deg(track[wrapIndex(playerSeg + 10)][1] - track[playerSeg][1], track[wrapIndex(playerSeg + 10)][0] - track[playerSeg][0]);
        // cosHeading takes sinDeg and sinHeading takes cosDeg; under the angle convention of those
        // helpers they hold the y and x parts of the road direction, which the depth and side
        // rotations here and in Opponent and Pickup depend on.
        cosHeading = sinDeg(heading);
        sinHeading = cosDeg(heading);
        // Shifts the camera cameraLateral units across the road from the segment point.
        camX = track[playerSeg][0] - ((cameraLateral * cosDeg(heading + 90)) >> 16);
        camY = track[playerSeg][1] - ((cameraLateral * sinDeg(heading + 90)) >> 16);
        camAltitude = -track[playerSeg][2];
        // clipY is reset to the bottom of the view on each call before the nearest segment is
        // processed.
        clipY = viewHeight;
        // 近处逐段绘制，远处跳段绘制
        for (segIndex = playerSeg; segIndex < playerSeg + nearLimit; )
        {
            final int renderSeg = wrapIndex(segIndex);

            // 在屏幕空间绘制段
            segmentOffset = playerSeg - segIndex; //绘制深度

            // Each segment is sampled 120 units to one side of its centre, across the road at the
            // player's heading, so screenX is the road's edge and the road spans roadWidth from
            // there.
            projX = track[renderSeg][0] - ((120 * cosDeg(heading + 90)) >> 16);
            projY = track[renderSeg][1] - ((120 * sinDeg(heading + 90)) >> 16);
            projZ = -track[renderSeg][2];
            lateralOffset = ((camY - projY) * sinHeading + (projX - camX) * cosHeading) >> 16;
            depthZ = ((projY - camY) * cosHeading + (projX - camX) * sinHeading) >> 16;
            relHeight = projZ - camAltitude; // 垂直差值
            if (horizonDist + depthZ > 0) // 不在相机后方
            {
                scaleFactor = 4000 * viewWidth / (horizonDist + depthZ) / fixedOne;

                // 屏幕转换
                screenY = depthZ * (cameraHeight - relHeight) / (horizonDist + depthZ);
                screenX = lateralOffset * horizonDist / (horizonDist + depthZ);

                screenY = screenY * viewWidth / fixedOne;
                screenY = horizonBase - screenY;
                screenX = screenX * viewWidth / fixedOne;
                screenX += centerX;

                // A segment is drawn only if it lands between x -240 and viewWidth and between row
                // 0 and horizonBase + 10, and only if it is higher on screen than clipY, the top
                // of everything drawn so far; segments hidden behind a crest therefore add
                // nothing.
                visibleFlag = false;
                if (screenX > -240 && screenX < viewWidth && screenY > 0 && screenY < horizonBase + 10) {
                    // firstScreenY is static and is seeded only while it is 0; after that, each
                    // drawn segment stores its screenY so that the next one's strips fill the gap
                    // between them.
                    if (firstScreenY == 0) {
                        firstScreenY = screenY + viewHeight - horizonBase;
                    }
                    screenY += viewHeight - horizonBase;
                    screenY += cameraOffset;
                    // 只绘制比已绘制部分更高的段
                    visibleFlag = true;
                    if (screenY < clipY) {
                        clipY = screenY;
                    } else {
                        visibleFlag = false;
                    }
                }
            }

            int h = 0, textureY = 0,
                shift = RaceGame.randomInt(10);

            if (GameCanvas.instance.gameEngine.playerCar.speed == 0) {
                shift = 0;
            }

            // 按离地平线的距离选择颜色档
            int shade;
            if (clipY > viewHeight - (35 + shift) + cameraOffset) {
                shade = 0;
            }
            else if (clipY > viewHeight - (55 + shift) + cameraOffset) {
                shade = 1;
            } else if (clipY > viewHeight - (70 + shift) + cameraOffset) {
                shade = 2;
            } else {
                shade = 3;
            }
            if (visibleFlag)
            {
                segHeight = absInt(screenY - firstScreenY); //该段在屏幕上的高度

                // roadWidth is scaleFactor*240/100, twice the 120-unit side offset.
                roadWidth = scaleFactor * 120 / 50; //路面宽度

                // 按最多19像素高的条带绘制
                h = segHeight;
                // The gap is split into strips of at most 19 rows from the bottom up; 45 rows
                // become 19-row strips at screenY+26 and screenY+7 and a final 7-row strip at
                // screenY.
                while (h > 0) {
                    h -= 19;
                    segHeight = 19;
                    if (h < 0) {
                        segHeight += h;
                        h = 0;
                    }
                    RaceGame engine = GameCanvas.instance.gameEngine;
                    // Each strip's start row in the road image comes from RaceGame.randomInt(19 -
                    // segHeight), so shorter strips can begin lower in the image.
                    textureY = RaceGame.randomInt(19 - segHeight);
                    // 地面
                    Renderer.enqueueCheckedFilledShape((byte) 1, 0, screenY + h,
                            viewWidth, segHeight, true, 20, palette[GameCanvas.selectedStage][shade],
                            segmentOffset - 1);
                    
                    // 车道线
                    if (renderSeg % 30 < 5)
                    {
                        // Dashes are queued only where renderSeg % 30 is below 5, at a quarter and
                        // at three quarters of roadWidth.
                        Renderer.enqueueCheckedFilledShape((byte) 1, screenX + scaleFactor * 120 / 200, screenY + h,
                                5 * scaleFactor / 100, segHeight, true, 20, 0xcccccc, 0);
                        Renderer.enqueueCheckedFilledShape((byte) 1, screenX + scaleFactor * 360 / 200, screenY + h,
                                5 * scaleFactor / 100, segHeight, true, 20, 0xcccccc, 0);
                    }

                    // The yellow line sits at scaleFactor*120/100, half of roadWidth. In each
                    // strip the ground uses key segmentOffset - 1, the road image segmentOffset,
                    // and the two edge lines segmentOffset + 1.
                    Renderer.enqueueCheckedFilledShape((byte) 1, screenX + scaleFactor * 120 / 100, screenY + h,
                            10 * scaleFactor / 100, segHeight, true, 20, 0xffcc00, -1);

                    // 路面
                    Renderer.enqueueImageRegion(104 + shade, screenX, screenY + h,
                            0, textureY, roadWidth, segHeight, 20,
                            (byte) 0, segmentOffset);
                    
                    // 左边线
                    Renderer.enqueueCheckedFilledShape((byte) 1, screenX, screenY + h,
                            4, segHeight, true, 20, 0xdddddd, segmentOffset + 1);
                    // 右边线
                    Renderer.enqueueCheckedFilledShape((byte) 1, screenX + roadWidth, screenY + h,
                            4, segHeight, true, 20, 0xdddddd, segmentOffset + 1);
                }
                // Stored after drawing, so the strips of the next, farther segment start where
                // this segment ends.
                firstScreenY = screenY;
            }
            // Steps are 1 for the first 10 segments, 2 for the next 10 and 3 beyond, so 25 of the
            // 50 segments ahead are processed.
            if (segIndex - playerSeg < 10) {
                segIndex += 1;
            } else if (segIndex - playerSeg < 20) {
                segIndex += 2;
            } else {
                segIndex += 3;
            }
        }
    }

    public static int absInt(int a) {
        return a < 0 ? -a : a;
    }

    /**
     * Stops all four layers, then plays only the given layer, which must be 0..3.
     */
    public static void renderLayers(int layer) {
        // Returns before stopping anything, so with music off any layer already playing keeps
        // playing.
        if (!GameCanvas.musicOn) {
            return;
        }

        for (int c = 0; c < 4; c++) {
            stopLayer(c);
        }
        if (layers[layer] != null) {
            layers[layer].play();
        }
    }

    public static void stopLayer(int c) {
        if (layers[c] != null) {
            layers[c].stop();
        }
    }

    /**
     * Stores the level in RaceGame.levelNumber and reloads track k, so k has to index the
     * five-entry offset table in loadMap.
     */
    public void setLevel(int k) {
        RaceGame.levelNumber = (byte) k;
        clearTrack();
        loadMap(k);
    }

    /**
     * Skips to the byte offset listed for trackNo, reads a point count as a short, then reads that
     * many x, y, z shorts. On an IOException the stack trace is printed and track keeps what was
     * read so far, or null if the failure came before allocation.
     */
    public void loadMap(int trackNo)
    {
        trackIndex = (byte) trackNo;
        track = null;
        DataInputStream dis = new DataInputStream(
                getClass().getResourceAsStream("/map.dat"));
        int offset[] =
        {
            0, 5228,
            10018, 14814, 20048
        };
        try {
            dis.skip(offset[trackNo]);
            short mapLen = dis.readShort();
            track = new short[mapLen][3];
            for (int j = 0; j < mapLen; j++) {
                track[j][0] = dis.readShort();
                track[j][1] = dis.readShort();
                track[j][2] = dis.readShort();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            dis.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns the table value for the angle in 16.16 form: 0 gives 0, 90 gives 65536 and 270 gives
     * -65536, the x part of a unit step under atan2Deg's angles. Adding 3600 first lets angles
     * down to -3600 wrap into 0..359.
     */
    public static int cosDeg(int angle) {
        angle += 3600;
        angle %= 360;

        if (angle <= 90) {
            return sineTable[angle];
        } else if (angle <= 180) {
            return sineTable[180 - angle];
        } else if (angle <= 270) {
            return -sineTable[angle - 180];
        } else {
            return -sineTable[360 - angle];
        }
    }

    static int tmpAngle; //查表得到的角度

    /**
     * Angles run from +y toward +x: (dy>0, dx=0) gives 0, (0, dx>0) gives 90, (dy<0, 0) gives 180,
     * and (0, dx<=0) gives 270. The table lookup finds the angle whose sine matches |dx|/length,
     * and the signs of dy and dx place it in its quadrant.
     */
    public static final int atan2Deg(int dy, int dx)
    {
        if (dy == 0) {
            if (dx > 0) {
                return 90;
            } else {
                return 270;
            }
        }

        tmpAngle = findAngleIndex(absInt((dx * 65536) / (Renderer.integerSqrt(dy * dy + dx * dx))), 0);

        if (dy > 0 && dx >= 0) {
            return tmpAngle;
        }
        if (dy > 0 && dx < 0) {
            return 360 - tmpAngle;
        }
        if (dy < 0 && dx >= 0) {
            return 180 - tmpAngle;
        }
        return 180 + tmpAngle;
    }

    // 在正弦表中从low起逐项查找value所在的角度
    static public int findAngleIndex(int value, int low) {
        // Scans upward one degree per recursive call, at most 91 calls deep, and returns the
        // largest angle whose table value does not exceed value; 32768 gives 30, and anything at
        // or above 65536 gives 90.
        if (low + 1 > 90) {
            return 90;
        }
        if (value >= sineTable[low] && value < sineTable[low + 1]) {
            return low;
        }
        return findAngleIndex(value, low + 1);
    }

    /**
     * Gives the y part under the same convention by shifting 90 degrees: sinDeg(0) equals
     * cosDeg(90), which is 65536, and sinDeg(180) equals cosDeg(270), which is -65536.
     */
    public static int sinDeg(int angle) {
        angle += 3600;
        angle %= 360;

        if (angle <= 270) {
            return cosDeg(angle + 90);
        } else {
            return cosDeg(angle - 270);
        }
    }
}
