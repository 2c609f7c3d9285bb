/*
 * Records a separate stroke for every touch that lands on the view and redraws all of them each
 * time. traces and tracePaints are parallel lists filled together on each down event. activeTraces
 * maps the pointer ids still on screen to their path, so move events extend only live strokes. An
 * up or cancel event only drops the mapping, so the finished path stays drawn.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 触摸测试画面：每个手指（触点）移动时画出自己的轨迹，轨迹一直保留到离开该界面。
 */
public class MyView extends View {

    // 每条轨迹的颜色，按手指依次使用
    private static final int[] TRACE_COLORS = {Color.RED, Color.BLUE, Color.GREEN, Color.MAGENTA, Color.CYAN,
            Color.BLACK, Color.YELLOW, Color.GRAY, Color.DKGRAY, Color.LTGRAY};

    /**
     * Entry i of traces is drawn with entry i of tracePaints. Neither list is ever cleared, so
     * strokes last as long as this view does.
     */
    private final List<Path> traces = new ArrayList<Path>();
    private final List<Paint> tracePaints = new ArrayList<Paint>();
    // 触点id -> 正在画的轨迹
    private final SparseArray<Path> activeTraces = new SparseArray<Path>();

    public MyView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                Path path = new Path();
                path.moveTo(event.getX(index), event.getY(index));
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(6);
                // Colors cycle by stroke count rather than by pointer: with 10 strokes already
                // recorded, 10 % 10 = 0 gives the 11th stroke RED again.
                paint.setColor(TRACE_COLORS[traces.size() % TRACE_COLORS.length]);
                traces.add(path);
                tracePaints.add(paint);
                // Keyed by pointer id, not index, because ids stay fixed while indices shift when
                // another finger lifts.
                activeTraces.put(event.getPointerId(index), path);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer currently down, so all live strokes are
                // extended in one pass.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    Path trace = activeTraces.get(event.getPointerId(i));
                    // Skips pointers that have no live stroke in the map.
                    if (trace != null) {
                        trace.lineTo(event.getX(i), event.getY(i));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // The path itself stays in traces, so the stroke remains visible after the finger
                // lifts.
                activeTraces.remove(event.getPointerId(index));
                break;
            default:
                break;
        }
        invalidate();
        // Returning true for ACTION_DOWN is what makes the view receive the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are drawn in creation order, so later strokes paint over earlier ones.
        for (int i = 0; i < traces.size(); i++) {
            canvas.drawPath(traces.get(i), tracePaints.get(i));
        }
    }
}
