/*
 * Draws camera frames of a 2x2 wall with Android's Canvas and feeds them to CoreDataProcess,
 * checking its per-cell colour results and its brightness loop. The setup fills the shared
 * DataManager with four Items in a 2x2 grid, builds CoreDataProcess from it and calls SetLocation
 * with the 480x270 frame size. frame() then lays its cells out from core.mGuideRect as it stands
 * after that call.
 */
package vd.samsung.mobilecalibration.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** CoreDataProcess on drawn frames, in the order CalibrationProcess drives it. */
@RunWith(RobolectricTestRunner.class)
public class CoreDataProcessTest {

    private static final Size FRAME = new Size(480, 270);
    private DataManager dManager;
    private CoreDataProcess core;
    private MCCamera camera;

    @Before
    public void wall2x2() {
        // getInstance hands back a shared instance, so each value below is set again before every
        // test rather than left over from an earlier one.
        dManager = DataManager.getInstance();
        dManager.setRow(2);
        dManager.setColumn(2);
        dManager.setWallType(0);
        dManager.currentRotation = 0;
        dManager.setCalMode(false);
        ArrayList<Item> items = new ArrayList<>();
        for (int id = 0; id < 4; id++) {
            Item item = new Item(id);
            // Ids run row by row: 0 is row 0 column 0, 1 is row 0 column 1, 2 is row 1 column 0
            // and 3 is row 1 column 1, the same order frame() uses for its cellGrey arguments.
            item.setRow(id / 2);
            item.setColumn(id % 2);
            items.add(item);
        }
        dManager.setItemArr(items);
        dManager.setDefaultId(0);
        core = new CoreDataProcess(dManager);
        core.SetLocation(FRAME);
        camera = MCCamera.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The wall as the camera sees it: each cell at its place in the guide, the rest dark. */
    private Bitmap frame(int... cellGrey) {
        Bitmap bmp = Bitmap.createBitmap(FRAME.getWidth(), FRAME.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(10, 10, 10));
        Paint paint = new Paint();
        Rect g = core.mGuideRect;
        for (int i = 0; i < cellGrey.length; i++) {
            // Each cell takes a quarter of the guide; for i = 3, x = left + w and y = top + h,
            // which is the bottom-right quarter. The 4-pixel inset on every side leaves an 8-pixel
            // dark gap between neighbouring cells.
            int w = g.width() / 2, h = g.height() / 2, x = g.left + (i % 2) * w, y = g.top + (i / 2) * h;
            paint.setColor(Color.rgb(cellGrey[i], cellGrey[i], cellGrey[i]));
            canvas.drawRect(x + 4, y + 4, x + w - 4, y + h - 4, paint);
        }
        return bmp;
    }

    @Test
    public void aDarkerCellGetsHigherGainsAndALargerDeltaE() {
        core.SetVignetting(frame(200, 200, 200, 200), 0);
        Bitmap bmp = frame(200, 200, 200, 140);
        core.VignettingOff(bmp, camera);
        ArrayList<float[]> result = core.getColorArea(bmp);

        assertNotNull(result);
        assertEquals(4, result.size());
        float[] dark = result.get(3);
        for (int cell = 0; cell < 3; cell++) {
            float[] lit = result.get(cell);
            for (int k = 3; k < 6; k++) assertTrue(dark[k] > lit[k]);
            assertTrue(dark[6] > lit[6] + 1);
        }
    }

    @Test
    public void adjustIsReadyOnlyAfterFourMeasurementsInTheBandAndAMissStartsAgain() {
        Bitmap inBand = frame(162, 162, 162, 162);
        Bitmap miss = frame(100, 100, 100, 100);
        // Adjust turns true only on the fourth in-band frame in a row. Three in-band frames give
        // false, the grey-100 miss starts the count over, three more give false, and the next one
        // gives true.
        for (int i = 0; i < 3; i++) assertFalse(core.Adjust(inBand, camera));
        assertFalse(core.Adjust(miss, camera));
        for (int i = 0; i < 3; i++) assertFalse(core.Adjust(inBand, camera));
        assertTrue(core.Adjust(inBand, camera));
        assertEquals(162f, core.mCurrentBright, 1f);
    }
}
