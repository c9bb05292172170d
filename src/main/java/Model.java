/*
 * Builds a roadside structure from several TrackSprite parts set along the track, joined by extra
 * lines and triangles whose corners are pinned to the parts' projected positions. The constructor
 * reads one TEMPLATES entry and shifts each part's track index by originX and its lateral offset
 * by originY. draw first projects and draws every part. That step sets each part's screenX,
 * screenY, scale, halfWidth, halfHeight, visible and distance. Only then does draw read those
 * values to place the connecting shapes, so the order must be kept. All output goes to the
 * Renderer queues, not directly to the Graphics.
 */
import javax.microedition.lcdui.Graphics;

public class Model
{

    /**
     * One sprite per part row of the template, in template order; line and triangle rows refer to
     * parts by their index in this array.
     */
    TrackSprite[] parts;
    public int originX;
    public int originY;
    public int type;

    public Model( int originX, int originY, int type )
    {
        this.originX = originX;
        this.originY = originY;
        this.type = type;
        // Row 0 column 0 gives the part count, and part rows start at row 1, each read as { track
        // index, lateral offset, shape } relative to the origin.
        this.parts = new TrackSprite[ TEMPLATES[ type ][ 0 ][ 0 ] ];

        for ( int index = 0; index < this.parts.length; ++index )
        {
            this.parts[ index ] = new TrackSprite( TEMPLATES[ type ][ index + 1 ][ 0 ] + originX, TEMPLATES[ type ][ index + 1 ][ 1 ] + originY, TEMPLATES[ type ][ index + 1 ][ 2 ] );
        }

    }

    public void draw( Graphics graphics )
    {

        TrackSprite part;
        int index;

        for ( index = 0; index < this.parts.length; ++index )
        {
            part = this.parts[ index ];
            // Projection must come before draw on each part, because draw reads the visible flag
            // and scale that project sets, and the loops below read what both leave behind.
            part.project( Track.playerSeg);
            part.draw( graphics );
        }

        // Line rows follow the part rows and read { part A, x, y, part B, x, y, color }, with x
        // and y in the part's unscaled shape units.
        for ( index = 0; index < TEMPLATES[ type ][ 0 ][ 1 ]; ++index )
        {
            int[] line = TEMPLATES[ type ][ TEMPLATES[ type ][ 0 ][ 0 ] + 1 + index ];
            // A corner is the part's screenX plus its scaled coordinate minus halfWidth, negated
            // when offset is zero or less; with scale 50, halfWidth 18 and x 4 this gives 2 - 18 =
            // -16, so the point sits 16 pixels left of screenX for a positive offset and 16 right
            // otherwise.
            int x1 = this.parts[ line[ 0 ] ].screenX + ( line[ 1 ] * this.parts[ line[ 0 ] ].scale / 100 - this.parts[ line[ 0 ] ].halfWidth ) * ( this.parts[ line[ 0 ] ].offset > 0 ? 1 : -1 );
            int x2 = this.parts[ line[ 3 ] ].screenX + ( line[ 4 ] * this.parts[ line[ 3 ] ].scale / 100 - this.parts[ line[ 3 ] ].halfWidth ) * ( this.parts[ line[ 3 ] ].offset > 0 ? 1 : -1 );
            int y1 = this.parts[ line[ 0 ] ].screenY + line[ 2 ] * this.parts[ line[ 0 ] ].scale / 100 - this.parts[ line[ 0 ] ].halfHeight;
            int y2 = this.parts[ line[ 3 ] ].screenY + line[ 5 ] * this.parts[ line[ 3 ] ].scale / 100 - this.parts[ line[ 3 ] ].halfHeight;

            // Both end parts must be visible, otherwise the line is dropped even though its ends
            // were computed.
            if ( this.parts[ line[ 0 ] ].visible && this.parts[ line[ 3 ] ].visible )

            {
                  // Lines pass a fixed 20 and the first part's distance to the checked queue.
                  Renderer.enqueueCheckedShape( (byte) 3, x1, y1, x2, y2, 20, line[ 6 ], this.parts[ line[ 0 ] ].distance );
            }
        }

        for ( index = 0; index < TEMPLATES[ this.type ][ 0 ][ 2 ]; ++index )
        {
            // Triangle rows come after the part and line rows, hence the row offset of part count
            // plus line count plus one.
            int[] tri = TEMPLATES[ this.type ][ TEMPLATES[ this.type ][ 0 ][ 0 ] + TEMPLATES[ this.type ][ 0 ][ 1 ] + 1 + index ];
            int x1 = this.parts[ tri[ 0 ] ].screenX + ( tri[ 1 ] * this.parts[ tri[ 0 ] ].scale / 100 - this.parts[ tri[ 0 ] ].halfWidth ) * ( this.parts[ tri[ 0 ] ].offset > 0 ? 1 : -1 );
            int y1 = this.parts[ tri[ 0 ] ].screenY + tri[ 2 ] * this.parts[ tri[ 0 ] ].scale / 100 - this.parts[ tri[ 0 ] ].halfHeight;
            int x2 = this.parts[ tri[ 3 ] ].screenX + ( tri[ 4 ] * this.parts[ tri[ 3 ] ].scale / 100 - this.parts[ tri[ 3 ] ].halfWidth ) * ( this.parts[ tri[ 3 ] ].offset > 0 ? 1 : -1 );
            int y2 = this.parts[ tri[ 3 ] ].screenY + tri[ 5 ] * this.parts[ tri[ 3 ] ].scale / 100 - this.parts[ tri[ 3 ] ].halfHeight;
            int x3 = this.parts[ tri[ 6 ] ].screenX + ( tri[ 7 ] * this.parts[ tri[ 6 ] ].scale / 100 - this.parts[ tri[ 6 ] ].halfWidth ) * ( this.parts[ tri[ 6 ] ].offset > 0 ? 1 : -1 );
            int y3 = this.parts[ tri[ 6 ] ].screenY + tri[ 8 ] * this.parts[ tri[ 6 ] ].scale / 100 - this.parts[ tri[ 6 ] ].halfHeight;

             // A row of 10 values is one triangle; a row of 13 adds a fourth corner at indices 9
             // to 11, which must also be visible; rows of 11 or 12 values are never drawn.
             if ( this.parts[ tri[ 0 ] ].visible && this.parts[ tri[ 3 ] ].visible && this.parts[ tri[ 6 ] ].visible && ( tri.length < 11 || tri.length == 13 && this.parts[ tri[ 9 ] ].visible ) )

            {
                // The color is the row's last value, and the distance passed is the first part's
                // distance plus 2.
                Renderer.enqueueShape( (byte) 6, x1, y1, x2, y2, x3, y3, tri[ tri.length - 1 ], this.parts[ tri[ 0 ] ].distance + 2 );

                if ( tri.length == 13 )
                {
                    // The fourth corner closes a quadrilateral as a second triangle that shares
                    // the second and third corners.
                    Renderer.enqueueShape( (byte) 6, x2, y2, x3, y3, this.parts[ tri[ 9 ] ].screenX + ( tri[ 10 ] * this.parts[ tri[ 9 ] ].scale / 100 - this.parts[ tri[ 9 ] ].halfWidth ) * ( this.parts[ tri[ 9 ] ].offset > 0 ? 1 : -1 ), this.parts[ tri[ 9 ] ].screenY + tri[ 11 ] * this.parts[ tri[ 9 ] ].scale / 100 - this.parts[ tri[ 9 ] ].halfHeight, tri[ 12 ], this.parts[ tri[ 0 ] ].distance + 2 );
                }
            }
        }

    }


    // Row 0 of each template: { part count, line count, triangle count }, followed by the part, line and triangle rows.
    public static int[][][] TEMPLATES = new int[][][]{
                {{3, 4, 0}, {0, 0, 3}, {20, 0, 3}, {40, 0, 3}, {0, 4, 24, 1, 4, 24, 14540253
        }, {1, 4, 24, 2, 4, 24, 14540253}, {0, 32, 24, 1, 32, 24, 14540253}, {1, 32, 24, 2, 32, 24, 14540253}},

        {{3, 0, 8}, {0, 0, 5}, {5, 0, 5}, {10, 0, 5}, {0, 120, 5, 0, 120, 15, 1, 120, 5, 1, 120, 15, 16777215}, {0, 360, 5, 0, 360, 15, 1, 360, 5, 1, 360, 15, 16777215}, {0, 120, 0, 0, 120, 130, 1, 120, 0, 1, 120, 130, 8553090}, {1, 120, 0, 1, 120, 130, 2, 120, 0, 2, 120, 130, 6645093}, {0, 360, 0, 0, 360, 130, 1, 360, 0, 1, 360, 130, 8553090}, {1, 360, 0, 1, 360, 130, 2, 360, 0, 2, 360, 130, 6645093}, {0, 120, 0, 0, 360, 0, 1, 120, 0, 1, 360, 0, 6645093}, {1, 120, 0, 1, 360, 0, 2, 120, 0, 2, 360, 0, 3815994}},

        {{9, 0, 16}, {0, 0, 6}, {4, 0, 7}, {7, 0, 8}, {9, 0, 7}, {14, 0, 6}, {15, 0, 8}, {19, 0, 6}, {21, 0, 8}, {23, 0, 7}, {0, 0, 0, 0, 20, 100, 1, 10, 0, 12703742}, {0, 20, 100, 1, 10, 0, 1, 0, 70, 15530495}, {1, 10, 0, 1, 20, 70, 2, 0, 50, 12703742}, {1, 10, 0, 2, 0, 50, 2, 5, 0, 15530495}, {2, 5, 0, 2, 0, 50, 3, 10, 0, 12703742}, {2, 0, 50, 3, 10, 0, 3, 0, 70, 15530495}, {3, 10, 0, 3, 20, 70, 4, 0, 0, 12703742}, {3, 20, 70, 4, 0, 0, 4, 0, 100, 15530495}, {4, 0, 0, 4, 0, 100, 5, 5, 0, 12703742}, {4, 0, 100, 5, 1, 0, 5, 0, 50, 15530495}, {5, 20, 10, 5, 0, 50, 6, 0, 100, 12703742}, {5, 20, 10, 6, 0, 0, 6, 0, 100, 15530495}, {6, 0, 0, 6, 20, 100, 7, 5, 0, 12703742}, {6, 20, 100, 7, 5, 0, 7, 0, 50, 15530495}, {7, 20, 10, 7, 0, 50, 8, 10, 0, 12703742}, {7, 0, 50, 8, 10, 0, 8, 0, 70, 15530495}},

        {{4, 12, 0}, {0, 0, 9}, {10, 0, 9}, {20, 0, 9}, {30, 0, 9}, {0, 1, 15, 1, 1, 15, 10526880}, {0, 279, 15, 1, 279, 15, 10526880}, {1, 1, 15, 2, 1, 15, 10526880}, {1, 279, 15, 2, 279, 15, 10526880}, {2, 1, 15, 3, 1, 15, 10526880}, {2, 279, 15, 3, 279, 15, 10526880}, {0, 1, 5, 1, 1, 5, 10526880}, {0, 279, 5, 1, 279, 5, 10526880}, {1, 1, 5, 2, 1, 5, 10526880}, {1, 279, 5, 2, 279, 5, 10526880}, {2, 1, 5, 3, 1, 5, 10526880}, {2, 279, 5, 3, 279, 5, 10526880}}

};



}
