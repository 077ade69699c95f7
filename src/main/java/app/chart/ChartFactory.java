/*
 * Builds an MPAndroidChart view from a ComponentEntity. createChart picks a line, bar or pie chart
 * by the entity's model string, configures its axes, legend and description, and calls the
 * matching populate method. That method turns the graph's values into entries and a styled data
 * set. The axis label formatters keep a reference to the same entity, so labels are looked up from
 * it each time the chart draws. The factory registers itself as the selection listener of every
 * chart it builds.
 */
package app.chart;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.cards.entity.GraphEntity;

import java.util.ArrayList;
import java.util.List;

public class ChartFactory implements OnChartValueSelectedListener {

    /**
     * Bar entries get x positions 1, 2, 3 and so on in data order rather than 0-based. The bar
     * axis formatter in createChart subtracts 1 to map a position back to its data item, so the
     * two must change together.
     */
    private void populateBarChart(final BarChart chart, final ComponentEntity entity) {
        ArrayList<BarEntry> values = new ArrayList<>();

        int index = 1;
        for (GraphEntity.DataEntity e : entity.getGraph().getData()) {
            values.add(new BarEntry(index, Float.valueOf(e.getValue())));
            index++;
        }

        // If the chart already holds a data set, only the first set's values are replaced, and
        // both the data and the chart are told to recompute, so existing styling is kept.
        // Otherwise a new single-set BarData is built, as happens for a freshly constructed chart.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            ((BarDataSet) ((BarData)chart.getData()).getDataSetByIndex(0)).setValues(values);
            ((BarData)chart.getData()).notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            BarDataSet dataSet = new BarDataSet(values, entity.getGraph().getTitle());
            dataSet.setDrawIcons(false);
            dataSet.setColors(ColorTemplate.VORDIPLOM_COLORS);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);

            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            // Bars sit 1 unit apart on x, so a width of 0.9 leaves a 0.1 gap between neighbours.
            data.setBarWidth(0.9f);
            chart.setData(data);
        }
    }

    /**
     * Builds one line per group. In each data pair, the first element becomes the x value and the
     * second the y value.
     */
    private void populateLineChart(final LineChart chart, final ComponentEntity entity) {
        List<GraphEntity.GroupEntity> groups = entity.getGraph().getGroups();
        List<ILineDataSet> dataSets = new ArrayList<>();
        for (GraphEntity.GroupEntity group : groups) {
            ArrayList<Entry> values = new ArrayList<>();

            for (int i = 0; i < group.getData().size(); i++) {
                values.add( new Entry(Float.valueOf(group.getData().get(i).get(0)), Float.valueOf(group.getData().get(i).get(1))));
            }

            // create a dataset
            LineDataSet dataSet = new LineDataSet(values, group.getSubtitle());
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            // Colour defaults to holo blue, so any group colour other than red draws blue; the
            // fill colour below stays holo blue for every group.
            int color = ColorTemplate.getHoloBlue();
            if (group.getColor() == CardsDef.Color.blue) {
                color = ColorTemplate.getHoloBlue();
            } else if (group.getColor() == CardsDef.Color.red) {
                color = Color.RED;
            }
            dataSet.setColor(color);
            dataSet.setCircleColor(Color.GRAY);
            dataSet.setLineWidth(2f);
            dataSet.setCircleRadius(3f);
            dataSet.setFillAlpha(65);
            dataSet.setFillColor(ColorTemplate.getHoloBlue());
            dataSet.setHighLightColor(Color.rgb(244, 117, 117));
            dataSet.setDrawCircleHole(true);

            dataSets.add(dataSet); // add the datasets
        }

        // create a data object with the datasets
        ChartData<ILineDataSet> data = new LineData(dataSets);

        // set data
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(9f);
        chart.setData(data);
    }

    /**
     * Slices come from the graph's flat data list, each value paired with its label. Values
     * display as percentages because createChart turns on percent values and a PercentFormatter is
     * set here.
     */
    private void populatePieChart(final PieChart chart, final ComponentEntity entity) {
        // populate pie chart
        ArrayList<PieEntry> entries = new ArrayList<>();

        for (GraphEntity.DataEntity e : entity.getGraph().getData()) {
            entries.add(new PieEntry(Float.valueOf(e.getValue()), e.getLabel()));
        }

        PieDataSet dataSet = new PieDataSet(entries, entity.getGraph().getTitle());
        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0f, 40f));
        dataSet.setSelectionShift(5f);

        // add a lot of colors
        ArrayList<Integer> colors = new ArrayList<>();

        // Five colour templates plus holo blue are joined into one palette. The data set assigns
        // colours to slices in order and wraps around when there are more slices than colours.
        for (int c : ColorTemplate.VORDIPLOM_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.JOYFUL_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.COLORFUL_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.LIBERTY_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.PASTEL_COLORS) {
            colors.add(c);
        }

        colors.add(ColorTemplate.getHoloBlue());


        dataSet.setColors(colors);

        ChartData<IPieDataSet> data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        chart.setData(data);

        // Clears any slice highlight left from earlier data and forces a redraw with the new data.
        chart.highlightValues(null);
        chart.invalidate();
    }

    /**
     * Dispatches on the model string with exact equals, so the bar branch needs the literal text
     * "bar|columns", pipe included. Any other model, such as "bar", returns null, which callers
     * must handle. The entity and its model must be non-null, since getModel().equals is called
     * directly.
     */
    public View createChart(final Context context,
                            final ComponentEntity entity) {
        if (entity.getModel().equals("line")) {
            LineChart chart = new LineChart(context);
            chart.setOnChartValueSelectedListener(this);
            chart.getDescription().setEnabled(true);
            chart.setTouchEnabled(true);
            chart.setDragDecelerationFrictionCoef(0.9f);
            chart.setDragEnabled(false);
            chart.setScaleEnabled(false);
            chart.setDrawGridBackground(false);
            chart.setHighlightPerDragEnabled(true);
            chart.setPinchZoom(true);
            chart.setBackgroundColor(Color.WHITE);
            // Data is set before animateX so the 2500 ms reveal has entries to animate.
            populateLineChart(chart, entity);

            chart.animateX(2500);

            Legend l = chart.getLegend();
            l.setForm(Legend.LegendForm.LINE);
            l.setTextSize(11f);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);

            XAxis xAxis = chart.getXAxis();
            xAxis.setTextSize(11f);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // Granularity 1 keeps x labels on whole numbers, which the label formatter relies on
            // because it truncates the value to an int index.
            xAxis.setGranularity(1f);
            // Forces exactly as many x labels as the first group has points. This and the y-axis
            // count below require the graph to have at least one group.
            xAxis.setLabelCount(entity.getGraph().getGroups().get(0).getData().size(), true);
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Label positions are 1-based: an x value of 3.0 gives index 2, the third
                    // label_x entry. Values below 1 or past the end of the label list give an
                    // empty label.
                    int index = (int) value - 1;
                    if (index < 0 || index >= entity.getGraph().getLabel_x().size()) return "";
                    return entity.getGraph().getLabel_x().get(index);
                }
            });

            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setTextColor(ColorTemplate.getHoloBlue());
            leftAxis.setDrawGridLines(true);
            // This later call overrides the holo blue set just above, so left-axis labels end up
            // black.
            leftAxis.setTextColor(Color.BLACK);
            leftAxis.setGranularityEnabled(true);
            // The y axis also gets as many evenly forced labels as the first group has points.
            leftAxis.setLabelCount(entity.getGraph().getGroups().get(0).getData().size(), true);
            chart.getAxisRight().setEnabled(false);
            // A new Description replaces the default one and shows the graph's x-axis caption.
            Description desc = new Description();
            desc.setText(entity.getGraph().getAxis_x());
            desc.setTextColor(Color.BLACK);
            chart.setDescription(desc);

            return chart;
        } else if (entity.getModel().equals("bar|columns")) {
            BarChart chart = new BarChart(context);
            chart.setOnChartValueSelectedListener(this);
            chart.setDrawBarShadow(false);
            chart.setDrawValueAboveBar(true);
            chart.getDescription().setEnabled(true);
            chart.setBackgroundColor(Color.WHITE);
            chart.setDragEnabled(false);
            chart.setScaleEnabled(false);
            chart.setMaxVisibleValueCount(60);
            chart.setPinchZoom(false);
            chart.setDrawGridBackground(false);

            XAxis xAxis = chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setGranularity(1f);
            // Passing false makes this count a hint rather than a forced number of labels.
            xAxis.setLabelCount(entity.getGraph().getData().size(), false);
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Reverses the 1-based x positions from populateBarChart: x 1.0 reads data
                    // item 0, and values below 1 give an empty label.
                    int index = (int)value - 1;
                    if (index < 0) return "";

                    return entity.getGraph().getData().get(index).getLabel();
                }
            });

            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            leftAxis.setSpaceTop(15f);
            // Bars start from zero, and the top gets 15% extra range so value labels drawn above
            // the bars fit.
            leftAxis.setAxisMinimum(0f);
            chart.getAxisRight().setEnabled(false);

            Legend l = chart.getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);
            l.setForm(Legend.LegendForm.SQUARE);
            l.setFormSize(9f);
            l.setTextSize(11f);
            l.setXEntrySpace(4f);

            Description desc = new Description();
            desc.setText(entity.getGraph().getAxis_x());
            desc.setTextColor(Color.BLACK);
            chart.setDescription(desc);

            // Unlike the other branches, data is set last here, after axes and legend are
            // configured, and no animation is run.
            populateBarChart(chart, entity);

            return chart;
        } else if (entity.getModel().equals("pie")) {
            PieChart chart = new PieChart(context);
            // Percent values make the chart convert each slice to its share of the total. The
            // PercentFormatter set in populatePieChart then renders that share with a percent
            // sign.
            chart.setUsePercentValues(true);
            chart.getDescription().setEnabled(false);
            chart.setExtraOffsets(5, 10, 5, 5);
            chart.setBackgroundColor(Color.WHITE);
            chart.setDragDecelerationFrictionCoef(0.95f);
            chart.setCenterText(entity.getGraph().getTitle());

            chart.setDrawHoleEnabled(true);
            chart.setHoleColor(Color.WHITE);
            chart.setTransparentCircleColor(Color.WHITE);
            chart.setTransparentCircleAlpha(110);
            // The translucent ring spans from the hole edge at 58% to 61% of the radius.
            chart.setHoleRadius(58f);
            chart.setTransparentCircleRadius(61f);
            chart.setDrawCenterText(true);
            chart.setRotationAngle(0);
            chart.setRotationEnabled(true);
            chart.setHighlightPerTapEnabled(true);

            chart.setOnChartValueSelectedListener(this);
            populatePieChart(chart, entity);

            // Runs after populatePieChart so the slices exist to animate over 1400 ms.
            chart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

            Legend l = chart.getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
            l.setOrientation(Legend.LegendOrientation.VERTICAL);
            l.setDrawInside(false);
            l.setXEntrySpace(7f);
            l.setYEntrySpace(0f);
            l.setYOffset(0f);

            // entry label styling
            chart.setEntryLabelColor(Color.WHITE);
            chart.setEntryLabelTextSize(12f);
            return chart;
        }

        return null;
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }
}
