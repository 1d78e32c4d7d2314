/*
 * Draws a rounded pad with theme colours, a border, an optional mode letter, a bottom-anchored
 * wrapped label and a slot number, and turns touches into trigger, stop or long-press callbacks.
 * Colours are chosen once in the constructor from MainActivity.currentTheme, so a later theme
 * change does not repaint an existing view. onSizeChanged fills rect, which every drawing step in
 * onDraw uses. isPlaying, set by setSlotId or briefly by flash, switches the border to the accent
 * colour and adds a translucent accent overlay. Callbacks report buttonIndex and boardId, so
 * setBoardAndIndex should be called before the pad is touched.
 */
package com.jalnera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ButtonView extends View {
    private Paint bgPaint, borderPaint, textPaint, labelPaint, modePaint;
    private Paint glowPaint;
    private RectF rect;
    private int currentSlotId = 0;
    private boolean isPlaying = false;
    private String soundPath = "";
    private String boardId = "";
    private int buttonIndex = 0;
    private String labelText = "";
    /**
     * "once" draws no icon, "loop" draws L, "beat" draws B, and any other value draws nothing.
     */
    private String currentMode = "once";

    // TEMA ADATTIVO
    private int COLOR_BG, COLOR_ACCENT, COLOR_TEXT, COLOR_BORDER;

    public interface OnButtonClickListener {
        void onTrigger(int buttonIndex, String boardId);
        void onStopRequest(int buttonIndex, String boardId);
        void onLongPress(int buttonIndex, String boardId);
    }
    private OnButtonClickListener listener;

    public ButtonView(Context context) { super(context); init(); }

    private void init() {
        // --- LETTURA VARIABILE STATICA PER TEMA ---
        String t = MainActivity.currentTheme;
        // Comparing on the literal means a null currentTheme falls through to the default branch.
        if ("islave".equals(t)) {
            COLOR_BG = Color.parseColor("#F2F2F7");
            COLOR_ACCENT = Color.parseColor("#007AFF");
            COLOR_TEXT = Color.BLACK;
            COLOR_BORDER = Color.parseColor("#C7C7CC");
        } else if ("pinky".equals(t)) {
            COLOR_BG = Color.BLACK;
            COLOR_ACCENT = Color.parseColor("#FF69B4"); // Icy Pink
            COLOR_TEXT = Color.WHITE;
            COLOR_BORDER = Color.parseColor("#4d4d4d");
        } else { // Default: BITCOIN
            COLOR_BG = Color.BLACK;
            COLOR_ACCENT = Color.parseColor("#f7931a"); // Bitcoin Orange
            COLOR_TEXT = Color.WHITE;
            COLOR_BORDER = Color.parseColor("#4d4d4d");
        }

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(COLOR_BG);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6f);
        borderPaint.setColor(COLOR_BORDER);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(COLOR_TEXT);
        textPaint.setTextSize(40);
        textPaint.setTextAlign(Paint.Align.CENTER);

        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setColor(COLOR_ACCENT);
        // glowPaint stays fully transparent except during the overlay step in onDraw.
        glowPaint.setAlpha(0);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(COLOR_TEXT);
        labelPaint.setTextSize(36);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setFakeBoldText(true);
        // The black halo keeps the label readable over the pad's background.
        labelPaint.setShadowLayer(4f, 0f, 0f, Color.BLACK);

        modePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        modePaint.setColor(COLOR_TEXT);
        modePaint.setTextSize(40);
        modePaint.setTextAlign(Paint.Align.LEFT);
        modePaint.setFakeBoldText(true);

        rect = new RectF();
    }

    public void setSound(String path) { this.soundPath = path; invalidate(); }
    public void setBoardAndIndex(String bId, int idx) { this.boardId = bId; this.buttonIndex = idx; }
    /**
     * Any slot id above zero counts as playing and shows its number; zero or below clears both.
     */
    public void setSlotId(int slotId) { this.currentSlotId = slotId; this.isPlaying = (slotId > 0); invalidate(); }
    public void setLabel(String text) { this.labelText = text != null ? text : ""; invalidate(); }
    public void setMode(String mode) { this.currentMode = mode != null ? mode : "once"; invalidate(); }

    public void flash() {
        isPlaying = true;
        invalidate();
        // The delayed reset clears isPlaying 80 ms later whatever currentSlotId is by then.
        postDelayed(() -> { isPlaying = false; invalidate(); }, 80);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(rect, 10f, 10f, bgPaint);
        // The border paint is reset every frame because its colour depends on isPlaying.
        borderPaint.setColor(isPlaying ? COLOR_ACCENT : COLOR_BORDER);
        canvas.drawRoundRect(rect, 10f, 10f, borderPaint);

        if (isPlaying) {
            // Alpha 100 of 255 tints the pad with the accent; it is set back to 0 right after.
            glowPaint.setAlpha(100);
            canvas.drawRoundRect(rect, 10f, 10f, glowPaint);
            glowPaint.setAlpha(0);
        }

        if (currentMode != null && !currentMode.equals("once")) {
            String icon = "";
            if (currentMode.equals("loop")) icon = "L";
            else if (currentMode.equals("beat")) icon = "B";
            if (!icon.isEmpty()) canvas.drawText(icon, 15, 40, modePaint);
        }

        if (labelText != null && !labelText.isEmpty()) {
            float labelX = rect.width() / 2f;
            // The last label line sits 20 px above the bottom and earlier lines stack upward:
            // three lines at size 36 give lineHeight 46.8, so the first baseline is 93.6 px above
            // baseY.
            float baseY = rect.bottom - 20f;
            float lineHeight = labelPaint.getTextSize() * 1.3f;
            // Subtracting 20 leaves about 10 px of margin on each side of the centred label.
            String[] lines = wrapText(labelText, (int)(rect.width() - 20), labelPaint);
            float totalHeight = (lines.length - 1) * lineHeight;
            float startY = baseY - totalHeight;
            for (int i = 0; i < lines.length; i++) {
                float currentY = startY + (i * lineHeight);
                if (currentY < baseY + 10) {
                    canvas.drawText(lines[i], labelX, currentY, labelPaint);
                }
            }
        }

        if (currentSlotId > 0) {
            // The slot number is centred 30 px in from the right edge with its baseline 40 px from
            // the top.
            float slotX = rect.right - 30;
            float slotY = 40;
            canvas.drawText(String.valueOf(currentSlotId), slotX, slotY, textPaint);
        }
    }

    /**
     * Breaks by characters, not words: each line grows while the next longer substring still fits.
     * With 30 px characters and maxWidth 100, three characters (90 px) fit and the fourth (120 px)
     * starts a new line. Every line holds at least one character.
     */
    private String[] wrapText(String text, int maxWidth, Paint paint) {
        if (text == null || text.isEmpty()) return new String[]{};
        List<String> lines = new ArrayList<>(); int start = 0;
        while (start < text.length()) {
            int end = start + 1; while (end < text.length() && paint.measureText(text.substring(start, end + 1)) <= maxWidth) end++;
            if (end == start) end++;
            lines.add(text.substring(start, end));
            start = end;
        }
        return lines.toArray(new String[0]);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); rect.set(0, 0, w, h); }
    private boolean longPressed = false;
    /**
     * Fires 500 ms after ACTION_DOWN unless UP or CANCEL removes it first; longPressed stops the
     * following UP from also tapping.
     */
    private final Runnable longPressRunnable = () -> { longPressed = true; if (listener != null) listener.onLongPress(buttonIndex, boardId); };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Returning true claims the gesture, so UP and CANCEL are delivered to this view.
            case MotionEvent.ACTION_DOWN: longPressed = false; postDelayed(longPressRunnable, 500); return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressRunnable);
                if (listener != null && !longPressed) {
                    // UP sends a tap unless the long press has fired. A pad with a live slot asks
                    // to stop instead of retriggering.
                    if (currentSlotId > 0) listener.onStopRequest(buttonIndex, boardId);
                    else listener.onTrigger(buttonIndex, boardId);
                }
                return true;
            // A cancelled gesture only drops the pending long press and sends no callback.
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressRunnable);
                return true;
        }
        // ACTION_MOVE ends up here, so moving the finger does not cancel a pending long press.
        return super.onTouchEvent(event);
    }

    /**
     * A null listener is allowed; every callback site checks for it.
     */
    public void setOnButtonClickListener(OnButtonClickListener l) { this.listener = l; }
}
