/*
 * Draws a color picker made of three horizontal bars and a filled preview swatch, and sends the
 * chosen colors to a Handler.Callback. The hue bar shows a fixed ramp of 258 colors. Dragging on
 * it picks a window of about a third of that ramp, which buildSaturationRange copies into the
 * saturation bar. The picked saturation entry then seeds a 192-step dark-to-light ramp for the
 * brightness bar through updateBrightnessColors. onDraw rebuilds the bar rectangles in
 * layoutPickers before painting, and both onTouch and setSelection map pixels to indices using
 * those rectangles. The three color arrays are static, so every instance shares them.
 */
package gmin.app.lib.modcsappcommon;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Both constructors register the view as its own touch listener, so all drag handling happens in
 * onTouch.
 */
public class ColorPickersViewCL extends View implements View.OnTouchListener
{
    /**
     * Six ramps of 43 steps each (0 to 252 in steps of 6) give 6 × 43 = 258 entries, which is
     * exactly the 256 + 1 + 1 size.
     */
    private static int[] hueColors = new int[256 + 1 + 1];
    /**
     * Holds hueColors[hueRangeStart..hueRangeEnd] once buildSaturationRange has run, so its length
     * changes with the hue window.
     */
    private static int[] saturationColors;
    /**
     * Always 192 entries once built. Index 96 and index 97 both hold the unchanged saturation
     * color; lower indices are darker and higher ones lighter.
     */
    private static int[] brightnessColors;
    private static int horizontalPadding = 10;
    private static int verticalPadding = 10;

    /**
     * Inclusive hueColors indices that bound the window copied into saturationColors. Both stay 0
     * until onTouch or setSelection sets them.
     */
    private int hueRangeStart;
    private int hueRangeEnd;

    private int previewLeft;
    private int previewTop;
    private int previewWidth;
    private int previewHeight;

    private int hueBarLeft;
    private int hueBarTop;
    private int hueBarWidth;
    private int hueBarHeight;

    private int saturationBarLeft;
    private int saturationBarTop;
    private int saturationBarWidth;
    private int saturationBarHeight;

    private int brightnessBarLeft;
    private int brightnessBarTop;
    private int brightnessBarWidth;
    private int brightnessBarHeight;

    /**
     * These are indices, not colors; getCurrentSelection and the change message turn them into
     * colors by array lookup.
     */
    private int selectedHueIndex;
    private int selectedSaturationIndex;
    private int selectedBrightnessIndex;

    /**
     * changeCallback receives one Message per handled drag, with a ContentValues in obj.
     * layoutCallback receives one empty Message after the first layout.
     */
    private Handler.Callback changeCallback = null;
    private Handler.Callback layoutCallback = null;
    /**
     * Color of the hue-window outline and of both cursors; layoutPickers sets it again on each
     * draw from appThemeIndex.
     */
    private int selectionColor = Color.WHITE;
    private int appThemeIndex = 0;
    /**
     * Set by the first layoutPickers call and never cleared afterwards, so layoutCallback fires at
     * most once per instance.
     */
    private boolean initLayoutDone = false;

    /**
     * The order matters: updateBrightnessColors reads saturationColors, so buildSaturationRange
     * must run first. Saturation index 10 of the 61-entry window (hue indices 60..120) is hue
     * index 70.
     */
    public ColorPickersViewCL(Context context)
    {
        super(context);
        this.initHueColors();
        this.buildSaturationRange(60, 120);
        this.updateBrightnessColors(10);
        this.setOnTouchListener(this);
    }

    /**
     * Runs the same setup as the single-argument constructor, in the same order.
     */
    public ColorPickersViewCL(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.initHueColors();
        this.buildSaturationRange(60, 120);
        this.updateBrightnessColors(10);
        this.setOnTouchListener(this);
    }

    /**
     * Walks six linear ramps, each raising or lowering one channel from 0 to 252: red to magenta,
     * magenta to blue, blue to cyan, cyan to green, green to yellow, and yellow back to red. The
     * shared counter i runs from 0 to 257 and fills the array exactly.
     */
    private void initHueColors()
    {
        int i = 0;

        float x = 0;
        for(; x < 256; x += 6)
        {
            hueColors[i] = Color.rgb(0xFF, 0x00, (int) x);
            i++;
        }

        for(x = 0; x < 256; x += 6)
        {
            hueColors[i] = Color.rgb(0xFF - (int) x, 0x00, 0xFF);
            i++;
        }

        for(x = 0; x < 256; x += 6)
        {
            hueColors[i] = Color.rgb(0x00, (int) x, 0xFF);
            i++;
        }

        for(x = 0; x < 256; x += 6)
        {
            hueColors[i] = Color.rgb(0x00, 0xFF, 0xFF - (int) x);
            i++;
        }

        for(x = 0; x < 256; x += 6)
        {
            hueColors[i] = Color.rgb((int) x, 0xFF, 0x00);
            i++;
        }

        for(x = 0; x < 256; x += 6)
        {
            hueColors[i] = Color.rgb(0xFF, 0xFF - (int) x, 0x00);
            i++;
        }
    }

    /**
     * Builds a lightness ramp around one saturation color by subtracting or adding the same offset
     * to all three channels.
     */
    private void updateBrightnessColors(int _saturationIndex)
    {
        // An index beyond the array end returns early and leaves the previous brightnessColors in
        // place.
        if(_saturationIndex >= saturationColors.length) {
            return;
        }
        brightnessColors = new int[192];

        int currentValue = 0;
        int marginValue = 0;

        int selectedRed = Color.red(saturationColors[_saturationIndex]);
        int selectedGreen = Color.green(saturationColors[_saturationIndex]);
        int selectedBlue = Color.blue(saturationColors[_saturationIndex]);

        // Darker shades first, then lighter ones
        for(marginValue = brightnessColors.length; marginValue >= 0; marginValue -= 2)
        {
            // The first loop runs margin 192, 190, ..., 0, which is 97 passes writing indices
            // 0..96. Each channel is lowered and clamped at 0, so for a base of (200,100,50) index
            // 0 becomes (8,0,0).
            if(currentValue < brightnessColors.length)
            {
                int minRed = selectedRed - marginValue;
                if(minRed < 0) minRed = 0;
                int minGreen = selectedGreen - marginValue;
                if(minGreen < 0) minGreen = 0;
                int minBlue = selectedBlue - marginValue;
                if(minBlue < 0) minBlue = 0;
                brightnessColors[currentValue] = Color.rgb(minRed, minGreen, minBlue);
                currentValue++;
            }
        }
        // The second loop starts again at margin 0, so index 97 repeats the base color. Margin m
        // lands at index 97 + m/2, which puts margin 188 at index 191. The guard then skips margin
        // 190, and channels are capped at 255.
        for(marginValue = 0; marginValue < brightnessColors.length; marginValue += 2)
        {
            if(currentValue < brightnessColors.length)
            {
                int maxRed = selectedRed + marginValue;
                if(maxRed >= 255) maxRed = 255;
                int maxGreen = selectedGreen + marginValue;
                if(maxGreen >= 255) maxGreen = 255;
                int maxBlue = selectedBlue + marginValue;
                if(maxBlue >= 255) maxBlue = 255;
                brightnessColors[currentValue] = Color.rgb(maxRed, maxGreen, maxBlue);
                currentValue++;
            }
        }
    }

    /**
     * Replays the six ramps of initHueColors while counting a running position from 0 to 257. It
     * copies only the positions within [_hueRangeStart, _hueRangeEnd], so the result equals that
     * slice of hueColors; for example, (60, 120) gives 61 entries.
     */
    private void buildSaturationRange(int _hueRangeStart, int _hueRangeEnd)
    {
        // A window with end <= start returns early and keeps the previous array and its length.
        if(_hueRangeEnd <= _hueRangeStart) {
            return;
        }

        saturationColors = new int[_hueRangeEnd - _hueRangeStart + 1];
        int index = 0;
        int currentHueIndex = 0;
        float rangeIndex = 0;

        for(rangeIndex = 0; rangeIndex < 256; rangeIndex += 6)
        {
            if(currentHueIndex >= _hueRangeStart && currentHueIndex <= _hueRangeEnd)
            {
                saturationColors[index] = Color.rgb(0xFF, 0x00, (int) rangeIndex);
                index++;
            }
            currentHueIndex++;
        }

        for(rangeIndex = 0; rangeIndex < 256; rangeIndex += 6)
        {
            if(currentHueIndex >= _hueRangeStart && currentHueIndex <= _hueRangeEnd)
            {
                saturationColors[index] = Color.rgb(0xFF - (int) rangeIndex, 0x00, 0xFF);
                index++;
            }
            currentHueIndex++;
        }

        for(rangeIndex = 0; rangeIndex < 256; rangeIndex += 6)
        {
            if(currentHueIndex >= _hueRangeStart && currentHueIndex <= _hueRangeEnd)
            {
                saturationColors[index] = Color.rgb(0x00, (int) rangeIndex, 0xFF);
                index++;
            }
            currentHueIndex++;
        }

        for(rangeIndex = 0; rangeIndex < 256; rangeIndex += 6)
        {
            if(currentHueIndex >= _hueRangeStart && currentHueIndex <= _hueRangeEnd)
            {
                saturationColors[index] = Color.rgb(0x00, 0xFF, 0xFF - (int) rangeIndex);
                index++;
            }
            currentHueIndex++;
        }

        for(rangeIndex = 0; rangeIndex < 256; rangeIndex += 6)
        {
            if(currentHueIndex >= _hueRangeStart && currentHueIndex <= _hueRangeEnd)
            {
                saturationColors[index] = Color.rgb((int) rangeIndex, 0xFF, 0x00);
                index++;
            }
            currentHueIndex++;
        }

        for(rangeIndex = 0; rangeIndex < 256; rangeIndex += 6)
        {
            if(currentHueIndex >= _hueRangeStart && currentHueIndex <= _hueRangeEnd)
            {
                saturationColors[index] = Color.rgb(0xFF, 0xFF - (int) rangeIndex, 0x00);
                index++;
            }
            currentHueIndex++;
        }
    }

    /**
     * Recomputes every bar and preview rectangle from the canvas size on each draw, so a resized
     * view is handled without extra hooks.
     */
    private void layoutPickers(Canvas _canvas)
    {
        // Theme index 4 and above get a black outline and cursors; lower indices get white ones.
        if(appThemeIndex >= 4) {
            selectionColor = Color.BLACK;
        } else {
            selectionColor = Color.WHITE;
        }
        // The space for the pickers leaves out 60% of the dialog button minimum height.
        int availableHeight = _canvas.getHeight()
                - (int)(getContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_minHeight) * 0.6);
        // The orientation is chosen by comparing width with the reduced height, not with the full
        // canvas height.
        if(_canvas.getWidth() > availableHeight)
        {
            // Preview on the left, bars stacked on the right
            int margin = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
            previewLeft = 0 + horizontalPadding;
            previewTop = 0 + verticalPadding;
            // The preview takes 60% of the width left after the margins. The bars fill the rest
            // and each is a third of availableHeight tall, stacked brightness, saturation, then
            // hue from the top.
            previewWidth = (int)((_canvas.getWidth() - margin * 2) * 0.6 - verticalPadding * 2);
            previewHeight = availableHeight - horizontalPadding * 2;
            brightnessBarLeft = previewLeft + previewWidth;
            brightnessBarTop = previewTop;
            brightnessBarWidth = (_canvas.getWidth() - margin * 2) - previewWidth - horizontalPadding * 1;
            brightnessBarHeight = availableHeight / 3;
            saturationBarLeft = brightnessBarLeft;
            saturationBarTop = brightnessBarTop + brightnessBarHeight;
            saturationBarWidth = brightnessBarWidth;
            saturationBarHeight = brightnessBarHeight;
            hueBarLeft = saturationBarLeft;
            hueBarTop = saturationBarTop + brightnessBarHeight;
            hueBarWidth = saturationBarWidth;
            hueBarHeight = saturationBarHeight;
        }
        else
        {
            // Preview on top, bars stacked below it
            previewLeft = 0 + horizontalPadding;
            previewTop = 0 + verticalPadding;
            previewWidth = _canvas.getWidth() - verticalPadding * 2;
            // The preview takes 60% of the available height, and the remainder is split into three
            // equal bar heights below it.
            previewHeight = (int)(availableHeight * 0.6 - horizontalPadding * 2);
            brightnessBarLeft = previewLeft;
            brightnessBarTop = previewTop + previewHeight;
            brightnessBarWidth = previewWidth;
            brightnessBarHeight = (availableHeight - previewHeight) / 3;
            saturationBarLeft = brightnessBarLeft;
            saturationBarTop = brightnessBarTop + brightnessBarHeight;
            saturationBarWidth = brightnessBarWidth;
            saturationBarHeight = brightnessBarHeight;
            hueBarLeft = saturationBarLeft;
            hueBarTop = saturationBarTop + brightnessBarHeight;
            hueBarWidth = saturationBarWidth;
            hueBarHeight = saturationBarHeight;
        }
        // The empty message goes out only on the first pass; the flag set just after blocks every
        // later send.
        if(!initLayoutDone)
        {
            Handler layoutHandler = new Handler(layoutCallback);
            Message msg = new Message();
            layoutHandler.sendMessage(msg);
        }
        initLayoutDone = true;
    }

    /**
     * Returns colors, not indices, under the keys h, s and b, which are the same keys setSelection
     * reads back.
     */
    public ContentValues getCurrentSelection()
    {
        ContentValues toReturn = new ContentValues();
        toReturn.put("h", new Integer(hueColors[this.selectedHueIndex]));
        toReturn.put("s", new Integer(saturationColors[this.selectedSaturationIndex]));
        toReturn.put("b", new Integer(brightnessColors[this.selectedBrightnessIndex]));
        return toReturn;
    }

    /**
     * True after the first onDraw has laid out the bars. setSelection's pixel scans need this
     * geometry, because with zero bar widths their loops never run.
     */
    public boolean getInitLayoutStatus()
    {
        return initLayoutDone;
    }

    @Override
    protected void onDraw(Canvas _canvas)
    {
        super.onDraw(_canvas);

        // Layout must run before any drawing, since every coordinate below comes from the fields
        // it sets.
        this.layoutPickers(_canvas);

        if(ColorPickersViewCL.hueColors == null || ColorPickersViewCL.saturationColors == null || ColorPickersViewCL.brightnessColors == null) {
            return;
        }

        // Each entry gets width / length pixels. A 600 px hue bar over 258 colors gives about 2.33
        // px per line.
        float spacingHueBars = (float)this.hueBarWidth / (float)ColorPickersViewCL.hueColors.length;
        float spacingSaturationBars =
                (float)this.saturationBarWidth / (float)ColorPickersViewCL.saturationColors.length;
        float spacingBrightnessBars =
                (float)this.brightnessBarWidth / (float)ColorPickersViewCL.brightnessColors.length;

        int firstForegroundColorLeft = -1;
        int lastForegroundColorLeft = -1;
        Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setTextAlign(Paint.Align.CENTER);
        // The stroke is 2 px wider than the spacing so neighbouring lines overlap and no gaps show
        // between them.
        barPaint.setStrokeWidth(spacingHueBars + 2);
        for(int j = 0; j < ColorPickersViewCL.hueColors.length; j++)
        {
            // The half-stroke offset keeps the first line's left edge on hueBarLeft instead of
            // centering it there.
            int currentHueColorX = (int)(barPaint.getStrokeWidth() / 2 + hueBarLeft + (j * spacingHueBars));
            barPaint.setColor(ColorPickersViewCL.hueColors[j]);
            if(j == hueRangeStart)
            {
                firstForegroundColorLeft = currentHueColorX;
            }
            if(j == hueRangeEnd)
            {
                lastForegroundColorLeft = currentHueColorX;
            }
            // Entries strictly inside the window are drawn over the middle three fifths of the bar
            // height; the rest get only the middle third, which makes the window stand out.
            if(j > hueRangeStart && j < hueRangeEnd)
            {
                _canvas.drawLine(currentHueColorX, hueBarTop + hueBarHeight / 5, currentHueColorX,
                        hueBarTop + hueBarHeight - hueBarHeight / 5, barPaint);
            }
            else
            {
                _canvas.drawLine(currentHueColorX, hueBarTop + hueBarHeight / 3, currentHueColorX,
                        hueBarTop + hueBarHeight - hueBarHeight / 3, barPaint);
            }
        }

        {
            // Outlines the window from the x of its first line to the x of its last line, inset
            // vertically by verticalPadding, with rounded corners from the CornerPathEffect.
            CornerPathEffect pathEffectForShape = new CornerPathEffect(getResources()
                    .getDimensionPixelSize(R.dimen.date_btn_td_border_radius));
            Paint paintRectColorSelection = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintRectColorSelection.setColor(selectionColor);
            paintRectColorSelection.setStyle(Paint.Style.STROKE); // Make it stroke, i.e. an outline
            paintRectColorSelection.setStrokeCap(Paint.Cap.ROUND);
            paintRectColorSelection.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.edit_text_border));
            paintRectColorSelection.setStrokeJoin(Paint.Join.ROUND);
            paintRectColorSelection.setStrokeCap(Paint.Cap.ROUND);
            paintRectColorSelection.setPathEffect(pathEffectForShape);
            paintRectColorSelection.setAntiAlias(true);
            _canvas.drawRect(firstForegroundColorLeft, hueBarTop + verticalPadding,
                    lastForegroundColorLeft, hueBarTop + hueBarHeight - verticalPadding, paintRectColorSelection);
        }

        barPaint.setStrokeWidth(spacingSaturationBars + 1);
        for(int j = 0; j < ColorPickersViewCL.saturationColors.length; j++)
        {
            barPaint.setColor(ColorPickersViewCL.saturationColors[j]);
            _canvas.drawLine(barPaint.getStrokeWidth() / 2 + this.saturationBarLeft
                            + (j * spacingSaturationBars),
                    saturationBarTop + (saturationBarHeight / 3),
                    barPaint.getStrokeWidth() / 2 + this.saturationBarLeft + (j * spacingSaturationBars),
                    saturationBarTop + saturationBarHeight - (saturationBarHeight / 3), barPaint);
        }

        {
            Paint forePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            forePaint.setColor(this.selectionColor);
            forePaint.setStrokeCap(Paint.Cap.ROUND);
            forePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.edit_text_border) * 2);
            int cursorX = -1;
            // Scans pixel columns from the left for the first one whose mapped index equals the
            // selection, so the cursor sits at the left edge of that entry's span.
            for(int j = saturationBarLeft; j < saturationBarLeft + saturationBarWidth; j++)
            {
                int currentHue = (int)((double) (j - saturationBarLeft) / (double) saturationBarWidth
                        * (double) ColorPickersViewCL.saturationColors.length);
                if(currentHue == selectedSaturationIndex)
                {
                    cursorX = j;
                    break;
                }
            }
            // When no column maps to the index, or the cursor would fall within two stroke widths
            // of the right end, it is pinned there. The circle of radius 2 × stroke, centered half
            // a stroke further left, then ends half a stroke inside the bar.
            if(cursorX == -1
                    || cursorX > (saturationBarLeft + saturationBarWidth - forePaint.getStrokeWidth()*2))
            {
                cursorX = (int)(saturationBarLeft + saturationBarWidth - forePaint.getStrokeWidth()*2);
            }
            // The cursor is a vertical line from one fifth to four fifths of the bar height, with
            // a circle at its lower end.
            _canvas.drawLine(cursorX - forePaint.getStrokeWidth() / 2, saturationBarTop + (saturationBarHeight / 5),
                    cursorX - forePaint.getStrokeWidth() / 2,
                    saturationBarTop + saturationBarHeight - (saturationBarHeight / 5), forePaint);
            _canvas.drawCircle(cursorX - forePaint.getStrokeWidth() / 2,
                    saturationBarTop + saturationBarHeight - saturationBarHeight / 5,
                    forePaint.getStrokeWidth() * 2, forePaint);
        }

        barPaint.setStrokeWidth(spacingBrightnessBars + 1);
        for(int i = 0; i < ColorPickersViewCL.brightnessColors.length; i++)
        {
            barPaint.setColor(ColorPickersViewCL.brightnessColors[i]);
            _canvas.drawLine(barPaint.getStrokeWidth() / 2 + brightnessBarLeft
                            + (i * spacingBrightnessBars),
                    brightnessBarTop + (brightnessBarHeight / 3),
                    barPaint.getStrokeWidth() / 2 + brightnessBarLeft + (i * spacingBrightnessBars),
                    brightnessBarTop + brightnessBarHeight - (brightnessBarHeight / 3), barPaint);
        }

        {
            Paint forePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            forePaint.setColor(this.selectionColor);
            forePaint.setStrokeCap(Paint.Cap.ROUND);
            forePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.edit_text_border) * 2);
            int cursorX = -1;
            for(int j = brightnessBarLeft; j < brightnessBarLeft + brightnessBarWidth; j++)
            {
                int currentIndex = (int)((double) (j - brightnessBarLeft) / (double) brightnessBarWidth
                        * (double) ColorPickersViewCL.brightnessColors.length);
                if(currentIndex == selectedBrightnessIndex)
                {
                    cursorX = j;
                    break;
                }
            }
            // Unlike the saturation cursor, the brightness cursor is not pinned; it is drawn only
            // when a matching column was found.
            if(cursorX != -1)
            {
                _canvas.drawLine(cursorX - forePaint.getStrokeWidth() / 2,
                        brightnessBarTop + (brightnessBarHeight / 5),
                        cursorX - forePaint.getStrokeWidth() / 2,
                        brightnessBarTop + brightnessBarHeight - (brightnessBarHeight / 5), forePaint);
                _canvas.drawCircle(cursorX - forePaint.getStrokeWidth() / 2,
                        brightnessBarTop + brightnessBarHeight - brightnessBarHeight / 5,
                        forePaint.getStrokeWidth() * 2, forePaint);
            }
        }

        // Fills the preview with the final chosen color. barPaint keeps Paint's default FILL
        // style, so drawRect paints a solid block.
        barPaint.setColor(ColorPickersViewCL.brightnessColors[selectedBrightnessIndex]);
        // This test compares width with the full canvas height. It trims the right edge by a third
        // of a bar height in landscape and the bottom by half a bar height otherwise.
        if(_canvas.getWidth() > _canvas.getHeight())
        {
            _canvas.drawRect(previewLeft, previewTop, previewLeft + previewWidth - (brightnessBarHeight / 3),
                    previewTop + previewHeight, barPaint);
        }
        else
        {
            _canvas.drawRect(previewLeft, previewTop, previewLeft + previewWidth,
                    previewTop + previewHeight - (brightnessBarHeight / 2), barPaint);
        }

        return;
    }

    @Override
    protected void onMeasure(int _widthMeasureSpec, int _heightMeasureSpec)
    {
        super.onMeasure(_widthMeasureSpec, _heightMeasureSpec);
    }

    @Override
    public boolean onTouch(View _currentView, MotionEvent _currentEvent)
    {
        // Only drag moves are handled, so a down or up event alone changes nothing and sends no
        // message.
        if(_currentEvent.getAction() == MotionEvent.ACTION_MOVE)
        {
            // The Y bands are tested in hue, saturation, brightness order with strict bounds. A
            // move on a boundary row or outside every band skips the index updates but still sends
            // a message and redraws.
            if((int)_currentEvent.getY() > hueBarTop
                    && (int)_currentEvent.getY() < hueBarTop + hueBarHeight)
            {
                // The window spans ±hueBarWidth/6 around the finger, so it is a third of the bar
                // wide, about 86 of the 258 hue entries.
                int left = (int)(_currentEvent.getX() - hueBarWidth / 6);
                int right = (int)(_currentEvent.getX() + hueBarWidth / 6);

                // A window that would reach or cross either bar end is rejected rather than
                // clamped, and the method returns before the callback and redraw.
                if(left <= hueBarLeft)
                {
                    return false;
                }
                else if(right >= hueBarLeft + hueBarWidth)
                {
                    return false;
                }
                // Example with hueBarLeft 0, width 600 and x 300: left is 200 and right is 400, so
                // the selected index is 300/600 × 258 = 129, the start is 86 and the end is 172.
                // That gives 87 saturation entries.
                selectedHueIndex =
                        (int)((((double)(_currentEvent.getX() - hueBarLeft) / (double) hueBarWidth))
                                * (double)ColorPickersViewCL.hueColors.length);
                hueRangeStart =
                        (int)((((double)(left - hueBarLeft) / (double) hueBarWidth))
                                * (double)ColorPickersViewCL.hueColors.length);
                hueRangeEnd =
                        (int)((((double)(right - hueBarLeft) / (double) hueBarWidth))
                                * (double)ColorPickersViewCL.hueColors.length);
                if(hueRangeStart >= ColorPickersViewCL.hueColors.length) {
                    hueRangeStart = ColorPickersViewCL.hueColors.length - 1;
                }
                if(hueRangeStart < 0) {
                    hueRangeStart = 0;
                }
                if(hueRangeEnd >= ColorPickersViewCL.hueColors.length) {
                    hueRangeEnd = ColorPickersViewCL.hueColors.length - 1;
                }
                if(hueRangeEnd < 0) {
                    hueRangeEnd = 0;
                }
                this.buildSaturationRange(hueRangeStart, hueRangeEnd);
                // The new window can be shorter than the old one, so the saturation index is
                // pulled back into range before the brightness ramp is rebuilt from it.
                if(selectedSaturationIndex >= ColorPickersViewCL.saturationColors.length) {
                    selectedSaturationIndex = ColorPickersViewCL.saturationColors.length - 1;
                }
                this.updateBrightnessColors(selectedSaturationIndex);
            }
            else if((int)_currentEvent.getY() > saturationBarTop
                    && (int)_currentEvent.getY() < saturationBarTop + saturationBarHeight)
            {
                // The touch x is mapped proportionally onto the current saturationColors length
                // and clamped to a valid index.
                int result =
                        (int)((double)(_currentEvent.getX() - saturationBarLeft) / (double)saturationBarWidth
                                * (double)ColorPickersViewCL.saturationColors.length);
                if(result >= ColorPickersViewCL.saturationColors.length) {
                    result = ColorPickersViewCL.saturationColors.length - 1;
                }
                if(result < 0) {
                    result = 0;
                }
                selectedSaturationIndex = result;
                // The brightness ramp is regenerated from the new saturation color.
                // selectedBrightnessIndex stays valid because the length is always 192.
                this.updateBrightnessColors(result);
            }
            else if((int)_currentEvent.getY() > brightnessBarTop
                    && (int)_currentEvent.getY() < brightnessBarTop + brightnessBarHeight)
            {
                // Brightness moves change only the index; no array is rebuilt.
                int result =
                        (int)((double)((int)_currentEvent.getX() - brightnessBarLeft) / (double)brightnessBarWidth
                                * (double)ColorPickersViewCL.brightnessColors.length);
                if(result >= ColorPickersViewCL.brightnessColors.length) {
                    result = ColorPickersViewCL.brightnessColors.length - 1;
                }
                if(result < 0) {
                    result = 0;
                }
                selectedBrightnessIndex = result;
            }

            // Sends the three current colors to changeCallback. A new Handler is made for each
            // event and bound to the Looper of the calling thread.
            ContentValues colorSelection = new ContentValues();
            colorSelection.put("h", hueColors[selectedHueIndex]);
            colorSelection.put("s", saturationColors[selectedSaturationIndex]);
            colorSelection.put("b", brightnessColors[selectedBrightnessIndex]);
            Handler callbackHandler = new Handler(changeCallback);
            Message msg = new Message();
            msg.obj = colorSelection;
            callbackHandler.sendMessage(msg);

            // Triggers onDraw so the bars, cursors and preview reflect the new indices.
            _currentView.invalidate();
        }
        // Returning false leaves the event unconsumed by this listener.
        return false;
    }

    /**
     * Takes effect on the next draw, when layoutPickers turns indices 4 and above into a black
     * outline and cursors.
     */
    public void setAppThemeIdx(int _themeIdx) {
        this.appThemeIndex = _themeIdx; }

    /**
     * Rebuilds the whole selection from three colors. Each color is located by scanning pixel
     * columns, so only entries that some column maps to can be found; with a 129 px hue bar, for
     * example, only even hue indices are reachable. Each lookup falls back to the middle entry
     * when nothing matches.
     */
    public void setSelection(ContentValues _selection)
    {
        // All three keys must be present, because the Integer returned by getAsInteger is unboxed
        // into an int.
        int hueSelection = _selection.getAsInteger("h");
        int saturationSelection = _selection.getAsInteger("s");
        int brightnessSelection = _selection.getAsInteger("b");
        int centerPositionX = -1;
        selectedHueIndex = -1;
        for(int i = hueBarLeft; i < hueBarLeft + hueBarWidth; i++)
        {
            int currentHuePosition =
                    (int)((double) (i - hueBarLeft) / (double) hueBarWidth * (double)ColorPickersViewCL.hueColors.length);
            // The first matching column wins, and its x becomes the center of the new hue window.
            if(ColorPickersViewCL.hueColors[currentHuePosition] == hueSelection)
            {
                selectedHueIndex = currentHuePosition;
                centerPositionX = i;
                break;
            }
        }
        // If no column matched, the window is centered on the bar and the index becomes 258 / 2 =
        // 129.
        if(selectedHueIndex < 0 || selectedHueIndex > ColorPickersViewCL.hueColors.length)
        {
            centerPositionX = hueBarLeft + hueBarWidth / 2;
            selectedHueIndex = ColorPickersViewCL.hueColors.length / 2;
        }
        // Unlike onTouch, out-of-range windows are clamped here rather than rejected. Only one
        // side is adjusted, and the left check takes priority.
        int left = centerPositionX - hueBarWidth / 6;
        int right = centerPositionX + hueBarWidth / 6;
        if(left < hueBarLeft)
        {
            left = hueBarLeft;
        }
        else if(right > hueBarLeft + hueBarWidth)
        {
            right = hueBarLeft + hueBarWidth;
        }
        hueRangeStart =
                (int)((((double) (left - hueBarLeft) / (double) hueBarWidth))
                        * (double)ColorPickersViewCL.hueColors.length);
        hueRangeEnd =
                (int)((((double) (right - hueBarLeft) / (double) hueBarWidth))
                        * (double)ColorPickersViewCL.hueColors.length);
        if(hueRangeStart >= ColorPickersViewCL.hueColors.length) {
            hueRangeStart = ColorPickersViewCL.hueColors.length - 1;
        }
        if(hueRangeStart < 0) {
            hueRangeStart = 0;
        }
        if(hueRangeEnd >= ColorPickersViewCL.hueColors.length) {
            hueRangeEnd = ColorPickersViewCL.hueColors.length - 1;
        }
        if(hueRangeEnd < 0) {
            hueRangeEnd = 0;
        }
        // The saturation bar is regenerated from the new window before the s color is searched, so
        // the search runs against the new slice.
        this.buildSaturationRange(hueRangeStart, hueRangeEnd);

        selectedSaturationIndex = -1;
        for(int i = saturationBarLeft; i < saturationBarLeft + saturationBarWidth; i++)
        {
            int currentHuePosition = (int)((double) (i - saturationBarLeft)
                    / (double) saturationBarWidth * (double)ColorPickersViewCL.saturationColors.length);
            if(ColorPickersViewCL.saturationColors[currentHuePosition] == saturationSelection)
            {
                selectedSaturationIndex = currentHuePosition;
                break;
            }
        }
        // If no column matched, the middle entry of the new slice is used.
        if(selectedSaturationIndex < 0 || selectedSaturationIndex > ColorPickersViewCL.saturationColors.length) {
            selectedSaturationIndex = ColorPickersViewCL.saturationColors.length / 2;
        }
        // The brightness ramp must be rebuilt from the chosen saturation color before the b color
        // can be matched against it.
        this.updateBrightnessColors(selectedSaturationIndex);

        // Indices 96 and 97 both hold the base color, so a base-color match lands on 96 when a
        // column maps there. The fallback of 192 / 2 = 96 also selects the unchanged base color.
        selectedBrightnessIndex = -1;
        for(int i = brightnessBarLeft; i < brightnessBarLeft + brightnessBarWidth; i++)
        {
            int currentHuePosition = (int)((double) (i - brightnessBarLeft)
                    / (double) brightnessBarWidth * (double)ColorPickersViewCL.brightnessColors.length);
            if(ColorPickersViewCL.brightnessColors[currentHuePosition] == brightnessSelection)
            {
                selectedBrightnessIndex = currentHuePosition;
                break;
            }
        }
        if(selectedBrightnessIndex < 0 || selectedBrightnessIndex >= ColorPickersViewCL.brightnessColors.length) {
            selectedBrightnessIndex = ColorPickersViewCL.brightnessColors.length / 2;
        }
        // A redraw is requested so the bars and preview show the restored selection.
        invalidate();
    }
}
