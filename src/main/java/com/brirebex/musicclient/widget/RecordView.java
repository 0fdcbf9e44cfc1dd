/*
 * Draws a centered pair of circles whose radii grow with a level given as a percentage, plus rows
 * of small ovals mirrored left and right of center. setSelection stores the level, starts a timer
 * on the first positive value and requests a redraw. onDraw reads the level and the elapsed time
 * to choose which ovals to show and which color each takes. All twelve-entry arrays are indexed in
 * parallel: indices 0 to 5 are the stronger row, and 6 to 11 are a fainter row sharing the same
 * horizontal offsets.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brirebex.musicclient.R;

import java.util.ArrayList;
import java.util.List;

public class RecordView extends View {

    private int color_circle_top = 0xFFF5F7FA;
    private int color_circle_bottom = 0xFFEEF1F4;
    private int color_circle_top_line = 0xFFEEF1F4;

    /**
     * Every COLORTIME milliseconds of recording, each oval's color index advances by one.
     */
    private static final int COLORTIME = 1000;
    /**
     * One more pair of ovals (one from each row) is revealed every TIME milliseconds until all are
     * shown.
     */
    private static final int TIME = 250;
    /**
     * Alpha for indices 0 to 5; ALPHAS is the weaker alpha for indices 6 to 11.
     */
    private static final int ALPHA = 102;
    private static final int ALPHAS = 38;

    /**
     * Current level, either 0 (idle) or a positive value set through setSelection; radii and oval
     * sizes scale by selection / 100.
     */
    private int selection;
    private float circle_top_min = getResources().getDimensionPixelSize(R.dimen.circle_top_radios_min);
    private float circle_bottom_min = getResources().getDimensionPixelSize(R.dimen.circle_bottom_radios_min);
    private float circle_top_size = getResources().getDimensionPixelSize(R.dimen.circle_top_radios);
    private float circle_bottom_size = getResources().getDimensionPixelSize(R.dimen.circle_bottom_radios);

    private Paint paint_bottom = new Paint();
    private Paint paint_top;
    private Paint paint_top_line;

    /**
     * Horizontal distance of each oval's center from the view center; entries 6 to 11 repeat the
     * dimens of 0 to 5, so each faint oval sits at the same offset as its stronger partner.
     */
    private int[] dis;
    private int[] dis_x;
    private int[] dis_y;
    private int[] colors;
    private int[] startSizes;

    /**
     * One RectF and one Paint per index, built once in the constructor and mutated on every draw
     * instead of being allocated in onDraw.
     */
    private List<RectF> list_rectf;
    private List<Paint> list_paint;

    /**
     * starttime is 0 while idle and holds the wall-clock start of recording otherwise; endtime is
     * the elapsed milliseconds computed in onDraw.
     */
    private long starttime;
    private long endtime;
    private int colornum;

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint_bottom.setAntiAlias(true);
        paint_bottom.setStyle(Paint.Style.STROKE);
        paint_bottom.setColor(color_circle_bottom);

        paint_top = new Paint();
        paint_top.setAntiAlias(true);
        paint_top.setStyle(Paint.Style.FILL);
        paint_top.setColor(color_circle_top);

        paint_top_line = new Paint();
        paint_top_line.setAntiAlias(true);
        paint_top_line.setStyle(Paint.Style.STROKE);
        paint_top_line.setColor(color_circle_top_line);

        dis = new int[] {
                getResources().getDimensionPixelSize(R.dimen.recordview_0),
                getResources().getDimensionPixelSize(R.dimen.recordview_1),
                getResources().getDimensionPixelSize(R.dimen.recordview_2),
                getResources().getDimensionPixelSize(R.dimen.recordview_3),
                getResources().getDimensionPixelSize(R.dimen.recordview_4),
                getResources().getDimensionPixelSize(R.dimen.recordview_5),
                getResources().getDimensionPixelSize(R.dimen.recordview_0),
                getResources().getDimensionPixelSize(R.dimen.recordview_1),
                getResources().getDimensionPixelSize(R.dimen.recordview_2),
                getResources().getDimensionPixelSize(R.dimen.recordview_3),
                getResources().getDimensionPixelSize(R.dimen.recordview_4),
                getResources().getDimensionPixelSize(R.dimen.recordview_5) };

        dis_x = new int[] {
                getResources().getDimensionPixelSize(R.dimen.recordview_x_0),
                getResources().getDimensionPixelSize(R.dimen.recordview_x_1),
                getResources().getDimensionPixelSize(R.dimen.recordview_x_2),
                getResources().getDimensionPixelSize(R.dimen.recordview_x_3),
                getResources().getDimensionPixelSize(R.dimen.recordview_x_4),
                getResources().getDimensionPixelSize(R.dimen.recordview_x_5),
                getResources().getDimensionPixelSize(R.dimen.recordview_xs_0),
                getResources().getDimensionPixelSize(R.dimen.recordview_xs_1),
                getResources().getDimensionPixelSize(R.dimen.recordview_xs_2),
                getResources().getDimensionPixelSize(R.dimen.recordview_xs_3),
                getResources().getDimensionPixelSize(R.dimen.recordview_xs_4),
                getResources().getDimensionPixelSize(R.dimen.recordview_xs_5) };

        dis_y = new int[] {
                getResources().getDimensionPixelSize(R.dimen.recordview_y_0),
                getResources().getDimensionPixelSize(R.dimen.recordview_y_1),
                getResources().getDimensionPixelSize(R.dimen.recordview_y_2),
                getResources().getDimensionPixelSize(R.dimen.recordview_y_3),
                getResources().getDimensionPixelSize(R.dimen.recordview_y_4),
                getResources().getDimensionPixelSize(R.dimen.recordview_y_5),
                getResources().getDimensionPixelSize(R.dimen.recordview_ys_0),
                getResources().getDimensionPixelSize(R.dimen.recordview_ys_1),
                getResources().getDimensionPixelSize(R.dimen.recordview_ys_2),
                getResources().getDimensionPixelSize(R.dimen.recordview_ys_3),
                getResources().getDimensionPixelSize(R.dimen.recordview_ys_4),
                getResources().getDimensionPixelSize(R.dimen.recordview_ys_5) };

        colors = new int[] {
                0xFF1D6FE0,
                0xFF1D5EE0,
                0xFF1D4EE0,
                0xFF1D3EE0,
                0xFF1D1DE0,
                0xFF2D1DE0,
                0xFF1D6FE0,
                0xFF1D5EE0,
                0xFF1D4EE0,
                0xFF1D3EE0,
                0xFF1D1DE0,
                0xFF2D1DE0 };

        startSizes = new int[] {
                getResources().getDimensionPixelSize(R.dimen.recordview_start_size_0),
                getResources().getDimensionPixelSize(R.dimen.recordview_start_size_1),
                getResources().getDimensionPixelSize(R.dimen.recordview_start_size_2),
                getResources().getDimensionPixelSize(R.dimen.recordview_start_size_3),
                getResources().getDimensionPixelSize(R.dimen.recordview_start_size_4),
                getResources().getDimensionPixelSize(R.dimen.recordview_start_size_5),
                getResources().getDimensionPixelSize(R.dimen.recordview_start_sizes_0),
                getResources().getDimensionPixelSize(R.dimen.recordview_start_sizes_1),
                getResources().getDimensionPixelSize(R.dimen.recordview_start_sizes_2),
                getResources().getDimensionPixelSize(R.dimen.recordview_start_sizes_3),
                getResources().getDimensionPixelSize(R.dimen.recordview_start_sizes_4),
                getResources().getDimensionPixelSize(R.dimen.recordview_start_sizes_5) };

        list_rectf = new ArrayList<RectF>();
        list_paint = new ArrayList<Paint>();

        // The loop runs over dis_x.length, so dis, dis_y, startSizes and colors must have at least
        // that many entries.
        for (int i = 0; i < dis_x.length; i++) {
            RectF re = new RectF();
            list_rectf.add(re);
            
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);

            paint.setColor(colors[i % colors.length]);
            // With 12 entries, dis_x.length / 2 - 1 is 5, so indices 6 to 11 get ALPHAS and 0 to 5
            // get ALPHA.
            if (i > (dis_x.length / 2 - 1))
                paint.setAlpha(ALPHAS);
            else
                paint.setAlpha(ALPHA);
            list_paint.add(paint);
        }
    }

    /**
     * Draws the circles first so the ovals paint over them, then either the idle pair or the
     * timed, color-cycling set of ovals.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int x = getWidth() / 2;
        int y = getHeight() / 2;

        // At selection 50 the radius is half the minimum diameter plus half of circle_bottom_size;
        // at 0 only the minimum remains.
        float radius_bottom = circle_bottom_min / 2 + circle_bottom_size * selection / 100;
        float radius_top = circle_top_min / 2 + circle_top_size * selection / 100;

        canvas.drawCircle(x, y, radius_bottom, paint_bottom);
        canvas.drawCircle(x, y, radius_top, paint_top);
        canvas.drawCircle(x, y, radius_top, paint_top_line);

        // Clearing starttime here lets the next positive setSelection start a fresh timer; only
        // the left-hand oval of each pair is drawn in this state.
        if (selection == 0) { // 未录音时，只按初始大小画第0个和第6个
            starttime = 0;
            float startxy0 = startSizes[0] / 2;
            float startxy6 = startSizes[6] / 2;
            list_rectf.get(0).set(x - dis[0] - startxy0, y - startxy0, x - dis[0] + startxy0, y + startxy0);
            canvas.drawOval(list_rectf.get(0), list_paint.get(0));
            list_rectf.get(6).set(x - dis[6] - startxy6, y - startxy6, x - dis[6] + startxy6, y + startxy6);
            canvas.drawOval(list_rectf.get(6), list_paint.get(6));
        } else {
            endtime = System.currentTimeMillis() - starttime;
            // For example, 2500 ms elapsed gives colornum 2.
            colornum = (int) (endtime / COLORTIME);
            // Because && binds tighter than ||, each line reads "enough time passed, or i is in
            // the already-visible set". Before 250 ms only 0, 1, 6 and 7 pass; by 500 ms 2 and 8
            // join, by 750 ms 3 and 9, by 1000 ms 4 and 10, and from 1000 ms 5 and 11 as well.
            for (int i = 0; i < dis_x.length; i++) {
                // 每过TIME毫秒，多显示一组
                if ((endtime >= TIME || ((i <= 1) || (i >= 6)) && ((i <= 7) || (i >= 12)))
                        && (endtime >= 2 * TIME || ((i <= 2) || (i >= 6)) && ((i <= 8) || (i >= 12)))
                        && (endtime >= 3 * TIME || ((i <= 3) || (i >= 6)) && ((i <= 9) || (i >= 12)))
                        && (endtime >= 4 * TIME || ((i <= 4) || (i >= 6)) && ((i <= 10) || (i >= 12)))) {
                    float start_y;
                    float start_x;
                    if (selection > 0) {
                        // Integer arithmetic: dis_y 40 at selection 50 gives 40 / 2 * 50 / 100 =
                        // 10.
                        start_y = (dis_y[i] / 2 * selection) / 100;
                        // The first oval of each row keeps its fixed starting size and stays
                        // circular regardless of the level.
                        if (i == 0 || i == dis_x.length / 2) {
                            start_x = startSizes[i] / 2;
                            start_y = start_x;
                        } else {
                            start_x = dis_x[i] / 2 * selection / 100;
                        }

                        // Raising the half-height to the half-width keeps every oval at least as
                        // tall as it is wide.
                        if (start_x > start_y)
                            start_y = start_x;
                    } else {
                        start_y = startSizes[i] / 2;
                        start_x = startSizes[i] / 2;
                    }

                    // Colors shift with time, so at colornum 2 index 0 uses colors[2] and index 11
                    // wraps to colors[1].
                    list_paint.get(i).setColor(colors[(colornum + i) % colors.length]);
                    // setColor also replaces the alpha with the color's own opaque alpha, so the
                    // row alpha has to be applied again after every color change.
                    if (i < dis_x.length / 2)
                        list_paint.get(i).setAlpha(ALPHA);
                    else
                        list_paint.get(i).setAlpha(ALPHAS);

                    // Left oval of the pair; the same RectF is then reset to the mirrored position
                    // on the right before the second draw.
                    list_rectf.get(i).set(x - dis[i] - start_x, y - start_y, x - dis[i] + start_x, y + start_y);
                    canvas.drawOval(list_rectf.get(i), list_paint.get(i));
                    list_rectf.get(i).set(dis[i] + x - start_x, y - start_y, dis[i] + x + start_x, y + start_y);
                    canvas.drawOval(list_rectf.get(i), list_paint.get(i));
                }
            }
        }
    }

    public int getSelection() {
        return selection;
    }

    /**
     * starttime is only set when it is 0, so repeated positive calls keep one continuous timer. It
     * is cleared in onDraw rather than here, so a zero followed by a positive value before any
     * redraw continues the old timer. postInvalidate lets this be called off the UI thread.
     */
    public void setSelection(int selection) {
        if (selection > 0) {
            if (starttime == 0)
                starttime = System.currentTimeMillis();
            this.selection = selection;
        } else {
            this.selection = 0;
        }
        postInvalidate();
    }
}
