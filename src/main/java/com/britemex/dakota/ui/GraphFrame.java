/*
 * Shows an androidplot line graph inside a frame that first displays an inflated progress view.
 * The list form of makeGraph converts the data for non-metric users and wraps it in MyXYSeries,
 * which caches the x and y extents. makeGraph then builds and styles an XYPlot on a new background
 * thread. setGraph posts the plot to the Handler created with the frame, and the plot's first draw
 * hides the progress view. setupRangeAndSeries picks the domain step and label precision from the
 * x maximum, and the range bounds and step from the y extent. updateRanges reapplies the same
 * settings to an existing plot.
 */
package com.britemex.dakota.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.data.XY;
import com.britemex.dakota.gps.GpsUtils;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.List;

public class GraphFrame  extends FrameLayout {
    private static transient Logger logger = Logger.getLogger(GraphFrame.class);

    /**
     * Range types pick the y-axis label format in setupRangeAndSeries. RANGE_METERS prints whole
     * numbers, RANGE_MINSKM_SECS divides by 60, and RANGE_MINSKM_MINS prints the value as is. Any
     * other value throws there.
     */
    public static final int RANGE_METERS = 1;
    public static final int RANGE_MINSKM_SECS = 2;
    public static final int RANGE_MINSKM_MINS = 3;

	private static double HUNDRED_YARDS_IN_M = GpsUtils.toMeters(100.0);

    public GraphFrame(Context context) {
        this(context, null);
    }

    /**
     * Inflated with attachToRoot false and then added explicitly, so the progress view is the
     * first child and the plot is later added above it.
     */
    public GraphFrame(Context ctx, AttributeSet attributeSet) {
        super(ctx, attributeSet);
        progressBar = LayoutInflater.from(ctx).inflate(R.layout.graph_progress, this, false);
        addView(progressBar);
    }

    /**
     * Metric users, and range types other than the three constants, get back the same list
     * reference. Otherwise GpsUtils.convertPaceData receives the miles-per-kilometre ratio plus a
     * second factor: feet per metre for RANGE_METERS, or kilometres per mile for the pace types.
     */
    public static List<? extends XY> convertDataSet(List<? extends XY> dataset, int rangeType) {
        if(!UserAction.get().useMetric()){
            switch(rangeType){
                case RANGE_METERS: dataset = GpsUtils.convertPaceData(dataset, 0.621371192F, 3.280840F); break;
                case RANGE_MINSKM_SECS:
                case RANGE_MINSKM_MINS: dataset = GpsUtils.convertPaceData(dataset, 0.621371192F, 1.609344F); break;

            }
        }
        return dataset;
    }
    /**
     * The unit conversion runs on the calling thread; only the plot building is moved to a
     * background thread.
     */
    public void makeGraph(List<? extends XY> dataset, String collectionName, boolean ascendingRangeValues, final int defaultFgColour, final int defaultBgColour, int rangeType) {
        dataset = convertDataSet(dataset, rangeType);

        final MyXYSeries series = new MyXYSeries(dataset);
        makeGraph(series, collectionName, ascendingRangeValues, defaultFgColour, defaultBgColour, rangeType);
    }

    /**
     * One anti-aliased Paint in the normal_text colour is shared by the domain and range labels,
     * the origin labels and the range origin line. Changing it therefore changes all of them
     * together.
     */
    public static void setOffsets(Context ctx, XYPlot theSimpleXYPlot) {
        int fontSize = GenUtils.toPixels(14f);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ctx.getResources().getColor(R.color.normal_text));
        paint.setTextSize(fontSize);
        theSimpleXYPlot.getGraphWidget().setDomainLabelPaint(paint);
        theSimpleXYPlot.getGraphWidget().setRangeLabelPaint(paint);
        theSimpleXYPlot.getGraphWidget().setRangeOriginLinePaint(paint);
        theSimpleXYPlot.getGraphWidget().setRangeOriginLabelPaint(paint);
        theSimpleXYPlot.getGraphWidget().setDomainOriginLabelPaint(paint);
        int ppi = GenUtils.toPixels(30f);
        GenUtils.toPixels(0f);
        theSimpleXYPlot.getGraphWidget().setRangeLabelWidth(ppi);
        theSimpleXYPlot.getGraphWidget().setMarginTop(24f); // this is all pixels
        // Integer division moves range labels up by a third of the font size, for example -14
        // pixels for a 42-pixel font.
        theSimpleXYPlot.getGraphWidget().setRangeLabelVerticalOffset(-fontSize / 3);
        ppi = GenUtils.toPixels(45f);
        theSimpleXYPlot.getGraphWidget().setDomainLabelWidth(ppi);
        theSimpleXYPlot.getGraphWidget().setDomainLabelVerticalOffset(-40);
        // Domain labels are turned 90 degrees; the -40 offset shifts them vertically to suit that
        // orientation.
        theSimpleXYPlot.getGraphWidget().setDomainLabelOrientation(90f);
        theSimpleXYPlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
    }

    /**
     * The plot is built off the UI thread, and only setGraph touches the view tree, through the
     * Handler. Any exception, including an interrupted sleep, is logged and swallowed. In that
     * case setGraph is never reached, the plot is not attached and the progress view stays
     * visible.
     */
    public void makeGraph(final MyXYSeries series, String collectionName, boolean ascendingRangeValues, final int defaultFgColour, final int defaultBgColour, final int rangeType) {
        if(logger.isDebug()){
            logger.trace("makeGraph(Context ctx, series("+series+"))");
        }
        final Context ctx = getContext();
        if(logger.isDebug()){
            logger.debug("starting thread...");
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(logger.isDebug()){
                        logger.debug("starting graph build...");
                    }

                    Thread.sleep(10);
                    XYPlot theSimpleXYPlot = new XYPlot(ctx, "");
                    theSimpleXYPlot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
                    theSimpleXYPlot.setBackgroundColor(Color.TRANSPARENT);
                    theSimpleXYPlot.getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);
                    theSimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT);
                    theSimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);

                    setOffsets(ctx, theSimpleXYPlot);


                    if (series != null) {
                        setupRangeAndSeries(theSimpleXYPlot, series, ascendingRangeValues, rangeType);
                        LineAndPointFormatter series1Format = makeSeriesFormatter(defaultFgColour, defaultBgColour);
                        // add a new series' to the xyplot:
                        theSimpleXYPlot.addSeries(series, series1Format);
                    } else {
                        // With no series the axes still get fixed 0 to 10 ranges, so an empty grid
                        // is drawn.
                        setupRangeAndSeries(theSimpleXYPlot, 10, 10, ascendingRangeValues, rangeType);
                    }
                    // Legend, axis titles and plot title are removed from the layout, leaving only
                    // the graph widget.
                    theSimpleXYPlot.getLayoutManager().remove(theSimpleXYPlot.getLegendWidget());
                    theSimpleXYPlot.getLayoutManager().remove(theSimpleXYPlot.getDomainLabelWidget());
                    theSimpleXYPlot.getLayoutManager().remove(theSimpleXYPlot.getRangeLabelWidget());
                    theSimpleXYPlot.getLayoutManager().remove(theSimpleXYPlot.getTitleWidget());

                    theSimpleXYPlot.setMarkupEnabled(false);

                    // View.setLayerType exists only from Honeycomb, so older devices skip the
                    // call.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        theSimpleXYPlot.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    setGraph(theSimpleXYPlot);
                    if(logger.isDebug()){
                        logger.debug("done with makeGraph");
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

                }
        });
        t.start();
    }

    /**
     * Assigned from the background thread in setGraph. getGraph returns null until a build has
     * reached that point.
     */
    XYPlot graph;
    Handler handler = new Handler();
    View progressBar;

    /**
     * The field is set at once on the caller's thread, but addView is deferred to the Handler
     * because views may only be changed on the thread that owns them.
     */
    public void setGraph(final XYPlot graph) {
        this.graph = graph;

        // attach the plot on the UI thread and hide the progress view once it has drawn
        handler.post(new Runnable() {
            @Override
            public void run() {
                addView(graph);
                graph.addListener(new PlotListener() {
                    @Override
                    public void onBeforeDraw(Plot source, Canvas canvas) {

                    }

                    @Override
                    public void onAfterDraw(Plot source, Canvas canvas) {
                        // onAfterDraw fires on every redraw; setting GONE again simply keeps the
                        // progress view hidden.
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });

    }

    public XYPlot getGraph() {
        return graph;
    }

    /**
     * Uses the extents already cached in the series, so setData must have run with the current
     * data first. Failures, including an unrecognised rangeType, are logged rather than thrown.
     */
    public static void updateRanges(XYPlot theSimpleXYPlot, MyXYSeries series, boolean ascendingRangeValues, int rangeType){
        try{
            if(logger.isDebug()){
                logger.debug("updateRanges("+series+")");
            }
            setupRangeAndSeries(theSimpleXYPlot, series, ascendingRangeValues, rangeType);
            setOffsets(theSimpleXYPlot.getContext(), theSimpleXYPlot);
            if(logger.isDebug()){
                logger.debug("done with updateRanges");
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The line uses the foreground colour. Vertex and point colours are transparent, so no markers
     * are drawn, and the fill paint shades the area under the line with the background colour.
     */
    public static LineAndPointFormatter makeSeriesFormatter(int defaultFgColour, int defaultBgColour) {
        LineAndPointFormatter series1Format = new LineAndPointFormatter(defaultFgColour, Color.TRANSPARENT, Color.TRANSPARENT, null);
        Paint fillPaint = new Paint();
        fillPaint.setColor(defaultBgColour);
        series1Format.setFillPaint(fillPaint);

        return series1Format;
    }

    /**
     * Running minimum and maximum of the values added. The empty flag lets the first add seed both
     * ends, so after clear, adding 3, -2 and 7 gives min -2 and max 7. Range(max) instead starts
     * non-empty at 0 to max.
     */
    public static class Range {
        double min, max;
        boolean empty = true;


        public Range() {
        }

        public Range(double max) {
            this.min = 0;
            this.max = max;
            this.empty = false;

        }

        public void clear() {
            min = 0;
            max = 0;
            empty = true;
        }

        public void add(double val) {
            // The empty flag marks an empty range, as left by clear() or the no-argument constructor.
            if(empty) {
                empty = false;
                min = val;
                max = val;
            } else {
                min = Math.min(min, val);
                max = Math.max(max, val);
            }
        }

        double getMax() {
            return max;
        }

        double getMin() {
            return min;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Range{");
            sb.append("min=").append(min);
            sb.append(", max=").append(max);
            sb.append('}');
            return sb.toString();
        }
    }
    /**
     * Passes the series' cached extents, so a series built from a null or empty list yields 0 to 0
     * ranges.
     */
    public static void setupRangeAndSeries(XYPlot theSimpleXYPlot, MyXYSeries series, boolean ascendingRangeValues, int rangeType) {
        setupRangeAndSeries(theSimpleXYPlot, series.getxRange(), series.getyRange(), ascendingRangeValues, rangeType);
    }
    /**
     * Fixed extents starting at 0, used when there is no series.
     */
    public static void setupRangeAndSeries(XYPlot theSimpleXYPlot, int xMax, int yMax, boolean ascendingRangeValues, int rangeType){
        setupRangeAndSeries(theSimpleXYPlot, new Range(xMax), new Range(yMax), ascendingRangeValues, rangeType);

    }
    /**
     * Only the x maximum is used; the domain is always fixed to start at 0. For example, a maximum
     * of 3.2 falls in the under-5 band, giving a step of 0.5 and one decimal place. The y extent
     * is widened to multiples of 5 before the step is chosen.
     */
    public static void setupRangeAndSeries(XYPlot theSimpleXYPlot, Range xRange, Range yRange, boolean ascendingRangeValues, int rangeType) {
        double totalDistance = xRange.getMax();
        logger.debug("Setup range: "+ascendingRangeValues);
        double increment = 10;
        int decimalPlaces = 0;
        if(totalDistance < 0.05){
            increment = 0.01f;
            decimalPlaces = 2;
        } else if(totalDistance < 0.1){
            increment = 0.02f;
            decimalPlaces = 2;
        } else if(totalDistance < 0.5){
            increment = 0.1f;
            decimalPlaces = 1;
        } else if(totalDistance < 1.0){
            increment = 0.2f;
            decimalPlaces = 1;
        } else if(totalDistance < 5.0){
            increment = 0.5f;
            decimalPlaces = 1;
        } else if(totalDistance < 10.0){
            increment = 1f;
        } else if(totalDistance < 20.0){
            increment = 2f;
        } else if(totalDistance < 50.0){
            increment = 5;
        } else {
            increment = 10;
        }
        final int fdecimalPlaces = decimalPlaces;
        theSimpleXYPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL,
                increment);
        if (logger.isDebug()) {
            logger.debug("xRange(" + xRange + ") totalDistance(" + totalDistance + ") increment(" + increment + ") decimalPlaces(" + decimalPlaces + ")");
        }

        theSimpleXYPlot.setDomainBoundaries(0, totalDistance, BoundaryMode.FIXED);
        // The metric case shows values below 1 as the value times 1000, rounded, with the
        // sub-label; for example 0.35 becomes 350. Other values use the decimal places chosen
        // above plus the distance label. distKm and distMi hold the same number; no conversion
        // happens here.
        theSimpleXYPlot.setDomainValueFormat(new Format() {
            @Override
            public StringBuffer format(Object object, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                String s = "";
                double distKm = ((Double) object);
                double distMi = ((Double) object);
                if (UserAction.get().useMetric()) {
                    if (distKm < 1) {
                        s = (Math.round(distKm*1000))+GpsUtils.getDistanceSubLabel();
                    } else {
                        s = GenUtils.formatFloat(distKm, fdecimalPlaces) + GpsUtils.getDistanceLabel();
                    }
                } else {
                    s = GenUtils.formatFloat(distMi, fdecimalPlaces) + GpsUtils.getDistanceLabel();
                }
                if(logger.isDebug()){
                    logger.trace("km("+distKm+") miles("+distMi+") result("+s+")");
                }
                return new StringBuffer(s);
            }

            @Override
            public Object parseObject(String string, ParsePosition parsePosition) {
                return null;
            }
        });

        if (rangeType==RANGE_METERS) {
            theSimpleXYPlot.setRangeValueFormat(new DecimalFormat("#"));
        } else if (rangeType==RANGE_MINSKM_SECS || rangeType==RANGE_MINSKM_MINS) {

            theSimpleXYPlot.setRangeValueFormat(new Format() {
                @Override
                public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
                    double fval;

                    // With the seconds type, a tick value of 330 is labelled 5.5.
                    if(rangeType==RANGE_MINSKM_SECS) { // our range is seconds, label them as minutes
                        fval = ((Double) obj) / 60;
                    } else {
                        fval = ((Double) obj);
                    }
                    return new StringBuffer(GenUtils.formatFloat(fval, 1));
                }

                @Override
                public Object parseObject(String string, ParsePosition position) {
                    return null;
                }
            });
        } else {
            // This is reached after the domain settings have already been applied to the plot.
            throw new RuntimeException("Didn't recognise this range type: "+ rangeType);
        }
        double miny,maxy;
        // The lower bound is moved to a 5 step only when the result would be negative; otherwise
        // the axis starts at 0.
        if(GpsUtils.quantizeDown(yRange.getMin(), 5) < 0){
            miny = GpsUtils.quantizeDown(yRange.getMin(), 5); // move to next 5 step
        } else {
            miny = 0;
        }
        maxy = GpsUtils.quantizeUp(yRange.getMax(), 5); // move to next 5 step

        if (logger.isDebug()) {
            logger.debug("yRange(" + yRange + ") min(" + miny + ") max(" + maxy + ")");
        }
        int incr = 5;
        double range = maxy - miny;
        // The step doubles until at most ten fit the span. A span of 125 goes from 5 (25 steps) to
        // 10 (12.5) to 20 (6.25).
        while (range / incr > 10) { // keep at most 10 steps on the graph
            incr = incr * 2;
            if (logger.isDebug()) {
                logger.trace("increasing increment range(" + range + ") steps(" + (range / incr) + ") incr(" + (incr) + ")");
            }
        }
        // The descending case swaps the bounds and negates the step, so miny is drawn at the top
        // of the axis.
        if (ascendingRangeValues) {
            theSimpleXYPlot.setRangeBoundaries(miny, maxy, BoundaryMode.FIXED);
            theSimpleXYPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, incr);
        } else {
            // descending
            theSimpleXYPlot.setRangeBoundaries(maxy, miny, BoundaryMode.FIXED);
            theSimpleXYPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, -incr);
        }
    }


	/**
	 * Adapts a list of XY points to androidplot's XYSeries and caches their x and y extents for
	 * setupRangeAndSeries. The caller's list is kept by reference, so points changed later are not
	 * reflected in the cached ranges until setData is called again.
	 */
	public static class MyXYSeries implements XYSeries {
        List<? extends XY> data = new MyList<XY>();
        Range xRange = new Range();
        Range yRange = new Range();

        public MyXYSeries() {
        }

		public MyXYSeries(List<? extends XY> ld) {
			this();
			setData(ld);
		}

		/**
		 * Both ranges are reset first, so a null list leaves them empty at 0 to 0, with size 0.
		 */
		public void setData(List<? extends XY> ld) {
			this.data = ld;
            xRange.clear();
            yRange.clear();
            if(ld != null) {
                for (XY xy : ld) {
                    xRange.add(xy.getX());
                    yRange.add(xy.getY());
                }
            }
		}
		@Override
		public Number getX(int index) {
			return data.get(index).getX();
		}
		@Override
		public Number getY(int index) {
			return data.get(index).getY();
		}
		@Override
		public int size() {
			// Treats a null list as zero points.
			return data == null ? 0 : data.size();
		}
		@Override
		public String getTitle() {
			// The title is empty; the legend that would show it is removed in makeGraph anyway.
			return "";
		}

		public List<? extends XY> getData() {
			return data;
		}

        /**
         * Private, but reachable from GraphFrame's static methods because this is a nested class.
         */
        private Range getxRange() {
            return xRange;
        }

        private Range getyRange() {
            return yRange;
        }
    }
}
