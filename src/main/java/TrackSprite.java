/*
 * Places a flat sprite, described by the SHAPES table, beside the track in world space, projects
 * it through the camera held in Track, and queues its rectangles and triangles for rendering.
 * project must run before draw each frame. It sets visible, scale, screenX and screenY, which draw
 * uses to scale, mirror and place the SHAPES rows. heading, lateral, depth, verticalOffset,
 * scaledWidth, scaledHeight and the points buffer are statics shared by every instance, so they
 * hold only the last sprite's values. Model reads halfWidth, halfHeight and distance after draw.
 */
import javax.microedition.lcdui.Graphics;

public class TrackSprite
{
    byte shape;
    int trackIndex;
    /**
     * Signed sideways distance from the track centre along the perpendicular; its sign also
     * decides whether draw mirrors the shape.
     */
    int offset;
    int x;
    int y;
    int z;
    int screenX;
    int screenY;
    /**
     * Percentage size factor: at 100, SHAPES coordinates are drawn at their stored size.
     */
    int scale;
    public static int lateral;
    public static int depth;
    public static int verticalOffset;
    public static int scaledWidth;
    public static int scaledHeight;
    public int halfHeight;
    /**
     * Set by draw to the full scaled width from SHAPES row 0, not half of it; Model subtracts it
     * when pinning corners.
     */
    public int halfWidth;
    public boolean visible = false;

    public static int heading;

    /**
     * Signed segment gap to the player, passed as the queue distance; it is only updated while
     * visible.
     */
    public int distance =0;
  /**
   * Shared scratch holding one sprite's scaled coordinates per shape row; six columns fit a
   * triangle's three points.
   */
  static int[][] points = new int[100][6];

    public TrackSprite( int trackIndex, int offset, int shape )
    {
        this.trackIndex = trackIndex;
        this.offset = offset;
        this.shape = (byte) shape;
    }

    public void project(int playerSegment)
    {
        // Cleared first so a sprite outside the window or behind the projection stays hidden.
        visible = false;

        // Accepts segments from one behind to 49 ahead of the player, plus a wrapped case across
        // the lap seam: with 200 segments, player at 190 and sprite at 5, the gap is -185, and
        // -185 + 200 = 15 passes.
        if ( trackIndex - playerSegment > -2 && trackIndex - playerSegment < 50 || trackIndex - playerSegment < 0 && trackIndex - playerSegment + Track.track.length < 50 )
        {
            // The direction from one segment behind to ten ahead, turned by 90 degrees, gives the
            // perpendicular along which offset is laid out.
            heading = Track.atan2Deg( Track.track[ Track.wrapIndex(trackIndex+10 ) ][ 1 ] - Track.track[ Track.wrapIndex(trackIndex-1 ) ][ 1 ], Track.track[ Track.wrapIndex(trackIndex+10 ) ][ 0 ] - Track.track[ Track.wrapIndex(trackIndex-1 )][ 0 ] ) + 90;
            // The cosine and sine products are shifted right 16 bits, treating them as 16.16 fixed
            // point.
            x = Track.track[trackIndex][0]+(offset * Track.cosDeg(heading)>>16);
            y = Track.track[trackIndex][1]+(offset * Track.sinDeg(heading)>>16);
            z = -Track.track[trackIndex][2];
            // Rotates the offset from the camera by the camera heading into a sideways value and a
            // forward depth.
            lateral = (Track.camY - y) * Track.sinHeading + (x - Track.camX) * Track.cosHeading >> 16;
            depth = (y - Track.camY) * Track.cosHeading + (x - Track.camX) * Track.sinHeading >> 16;
            verticalOffset = z - Track.camAltitude;

            // Guards the perspective divisions below against a zero or negative denominator.
            if (Track.horizonDist + depth> 0)
            {
                scale = 4000 * Track.viewWidth / (Track.horizonDist + depth) / Track.fixedOne;
                screenY = depth * (Track.cameraHeight - verticalOffset) / (Track.horizonDist + depth);
                screenX = lateral * Track.horizonDist / (Track.horizonDist + depth);
                screenY = screenY * Track.viewWidth / Track.fixedOne;
                screenY = Track.horizonBase - screenY;
                screenX = screenX * Track.viewWidth / Track.fixedOne;
                screenX += Track.centerX;
                // With the earlier subtraction from horizonBase, this leaves screenY as viewHeight
                // minus the projected height, so horizonBase cancels out.
                screenY += Track.viewHeight - Track.horizonBase;

                // Only points below the row viewHeight - horizonBase count as visible.
                if (screenY > Track.viewHeight - Track.horizonBase)
                {
                    visible = true;
                }



            }
        }
    }

     public void draw( Graphics graphics)
    {
        // Row 0 holds width and height at scale 100; these are refreshed even when hidden, because
        // Model reads halfWidth and halfHeight.
        scaledWidth = SHAPES[ shape ][ 0 ][ 0 ] * scale / 100;
        scaledHeight = SHAPES[ shape ][ 0 ][ 1 ] * scale / 100;
        halfWidth = scaledWidth;
        halfHeight = scaledHeight;

        if(visible)
        {
            // Wraps across the lap seam: with 200 segments, player at 195 and sprite at 3 the gap
            // is 192, which exceeds 12 and becomes -8.
            distance = Track.playerSeg- trackIndex;

            if(this.distance> 12)
            {
                distance -= Track.track.length;
            }


        // Everything from here down runs only while visible. A negative offset keeps the stored
        // orientation; each copy stops before the last column, which is the color.
        if ( this.offset < 0 )
        {
            for ( int i = 0; i < SHAPES[ shape ].length - 1; i++ )
            {
                for ( int j = 0; j < SHAPES[ shape ][ i + 1 ].length - 1; j++ )
                {
                    points[ i ][ j ] = SHAPES[ shape ][ i + 1 ][ j ] * this.scale / 100;
                }
            }
        }
        else
        {
            // Mirror the x coordinates for sprites on the other side of the track
            int value = 0;
            for ( int j = 0; j < SHAPES[ shape ].length - 1; j++ )
            {
                for ( int i = 0; i < SHAPES[ shape ][ j + 1 ].length - 1; i++ )
                {
                    // Even columns are x values, reflected across twice the scaled width; with
                    // width 140 at scale 50, x 276 becomes 140 - 138 = 2.
                    value = i % 2 == 0 ? scaledWidth * 2 - SHAPES[ shape ][ j + 1 ][ i ] * this.scale / 100 : SHAPES[ shape ][ j + 1 ][ i ] * this.scale / 100;
                    points[ j ][ i ] = value;
                }
            }
        }
        // Each point is shifted left by scaledWidth and up by scaledHeight, so a y equal to the
        // shape height lands on screenY.
        for ( int k = 0; k < SHAPES[ shape ].length - 1; k++ )
        {
            // Rows of 5 values are { x1, y1, x2, y2, color } rectangles; min and abs keep the
            // width positive after mirroring swaps x1 and x2.
            if ( SHAPES[ shape ][ k + 1 ].length == 5 )
            {
                Renderer.enqueueCheckedFilledShape( (byte) 1, Math.min( points[ k ][ 2 ], points[ k ][ 0 ] ) - scaledWidth + screenX, points[ k ][ 1 ] + screenY - scaledHeight, Math.abs( points[ k ][ 2 ] - points[ k ][ 0 ] ), points[ k ][ 3 ] - points[ k ][ 1 ], true ,20, SHAPES[ shape ][ k + 1 ][4], distance );
            }
            else
            {
                 // Rows of 7 values are triangles with the color at index 6.
                 Renderer.enqueueShape( (byte) 6, points[ k ][ 0 ] - scaledWidth + screenX, points[ k ][ 1 ] + screenY - scaledHeight, points[ k ][ 2 ] - scaledWidth + screenX, points[ k ][ 3 ] + screenY - scaledHeight, points[ k ][ 4 ] - scaledWidth + screenX, points[ k ][ 5 ] + screenY - scaledHeight, SHAPES[ shape ][ k + 1 ][ 6 ], distance );
            }
        }
    }
 }

    // Row 0 of each shape: { width, height }; rows of 5 values are rectangles, rows of 7 values are triangles.
    public static final int[][][] SHAPES = new int[][][]{
            {{36, 126}, {32, 30, 40, 42, 16777215}, {30, 32, 42, 40, 16777215}, {32, 10, 40, 22, 16777215}, {30, 12, 42, 20, 16777215}, {2, 30, 10, 42, 16777215}, {14, 30, 22, 42, 16777215}, {50, 30, 58, 42, 16777215}, {62, 30, 70, 42, 16777215}, {26, 26, 46, 46, 7239490}, {0, 32, 72, 40, 16777215}, {34, 22, 38, 126, 14476457}, {30, 46, 42, 78, 14476457}},
            {{30, 40}, {13, 25, 51, 29, 14016064}, {13, 20, 51, 24, 14016064}, {13, 15, 51, 19, 14016064}, {12, 9, 51, 14, 14016064}, {4, 5, 20, 7, 14016064}, {0, 0, 60, 35, 13421772}},
            {{150, 200}, {0, 0, 300, 49, 5592405}, {0, 49, 30, 200, 5592405}, {270, 49, 300, 200, 5592405}, {30, 49, 40, 191, 11184810}, {260, 49, 270, 191, 11184810}, {30, 191, 40, 191, 30, 200, 11184810}, {270, 191, 260, 191, 270, 200, 11184810}, {30, 49, 270, 51, 8947848}, {30, 51, 270, 53, 8947848}, {37, 53, 263, 55, 8947848}},
            {{18, 200}, {16, 2, 18, 198, 11184810}, {14, 0, 24, 200, 7829367}, {4, 12, 32, 16, 7829367}, {0, 24, 36, 28, 7829367}},
            {{140, 180}, {0, 0, 5, 180, 7829367}, {275, 0, 280, 180, 7829367}, {0, 10, 280, 13, 5592405}, {0, 40, 280, 43, 5592405}, {35, 10, 65, 26, 16777215}, {95, 10, 125, 26, 16777215}, {155, 10, 185, 26, 16777215}, {215, 10, 245, 26, 16777215}, {65, 26, 95, 43, 16777215}, {125, 26, 155, 43, 16777215}, {185, 26, 215, 43, 16777215}, {35, 10, 245, 43, 0}},
            {{240, 120}, {0, 0, 120, 160, 12703742}, {360, 0, 480, 160, 12703742}, {0, -80, 480, 0, 12703742}},
            {{20, 100}, {0, 0, 0, 100, 20, 100, 12703742}},
            {{20, 70}, {10, 0, 0, 70, 20, 70, 12703742}},
            {{20, 50}, {5, 0, 0, 50, 20, 10, 12703742}},
            {{140, 20}, {0, 5, 4, 15, 13421772}, {0, 0, 4, 20, 16711680}, {276, 5, 280, 15, 13421772}, {276, 0, 280, 20, 16711680}}};

}
