/*
 * Renders a chart inside a WebView by assembling a complete HTML page as text and loading it with
 * JavaScript turned on. Callers pass JavaScript that builds the data to setChartScript, which
 * wraps it in a drawChart function for the Google Charts loader. They then call render, which adds
 * the loader script to the head buffer and loads the page built by generatePage. The head and
 * chartScript buffers are the shared state, and generatePage emits the style, then head, then
 * chartScript, so the loader tag comes before the script that calls google.charts.load.
 */
package com.sylaro.socialpyre.type;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class GoogleChart extends WebView {
    public enum ChartType {
        Line         
    }

    /**
     * Null until setChartScript runs.
     */
    protected ChartType chartType = null;
    /**
     * Collects script tags added through addScript; they are emitted in the page head ahead of
     * chartScript.
     */
    protected StringBuffer head = new StringBuffer();
    protected StringBuffer chartScript = new StringBuffer();

    public GoogleChart(Context context) {
        super(context);
    }

    public GoogleChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoogleChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChartType getChartType(){
        return this.chartType;
    }

    /**
     * Adds javascript to header.
     * @param url Url of script
     */
    protected void addScript(String url){
        this.head.append("<script type=\"text/javascript\" src=\"");
        this.head.append(url);
        this.head.append("\"></script>\n");
    }

    /**
     * Default style that can be overriden at another time.
     * @return String with CSS styling
     */
    protected String getDefaultStyle(){
        // Zero margins and hidden overflow let the 100% sized chart div fill the view without
        // scrollbars.
        StringBuffer sb = new StringBuffer();
        sb.append("<style>\n");
        sb.append("html, body { margin: 0; padding: 0; overflow: hidden; }\n");
        sb.append("</style>\n");
        return sb.toString();
    }

    /**
     * Pass in the dataset that will be displayed in the chart
     * @param code Javascript dataset
     * @param chartType Instance of ChartType
     */
    public void setChartScript(String code, ChartType chartType){
        // The supplied code must define a variable named data, because the generated drawChart
        // passes data to chart.draw. Each call replaces the script block of the call before.
        // chartType must not be null, since a switch on a null enum throws NullPointerException.
        this.chartType = chartType;
        this.chartScript.setLength(0);
        this.chartScript.append("<script type=\"text/javascript\">\n");
        this.chartScript.append("google.charts.load('current', {'packages':['corechart']});\n");
        this.chartScript.append("google.charts.setOnLoadCallback(drawChart);\n");
        this.chartScript.append("function drawChart(){");
        this.chartScript.append(code);
        this.chartScript.append("\nvar options = {\n");
        String chartString = null;
        // Line selects the LineChart class with a bottom legend, which becomes new
        // google.visualization.LineChart(...) below.
        switch(chartType){
            case Line:{
                this.chartScript.append("legend: { position: 'bottom' }\n");
                 chartString = "LineChart";
                 break;
            }
        }
        this.chartScript.append("};\n");
        this.chartScript.append("var chart = new google.visualization.");
        this.chartScript.append(chartString);
        this.chartScript.append("(document.getElementById('chart'));\n");
        this.chartScript.append("chart.draw(data, options);\n");
        this.chartScript.append("}\n");
        this.chartScript.append("</script>\n");
    }

    /**
     * Returns the ready to display html to display the chart
     * @return String containing the html formated chart
     */
    protected String generatePage(){
        StringBuffer sb = new StringBuffer();
        sb.append("<html>\n");
        sb.append("<head>\n");
        sb.append(this.getDefaultStyle());
        sb.append(this.head);
        sb.append(this.chartScript);
        sb.append("</head>\n");
        sb.append("<body>\n");
        // The chart is drawn into this div by its id, and the Loading text shows until drawChart
        // replaces it.
        sb.append("<div id=\"chart\" style=\"width: 100%; height: 100%;\">Loading...</div>\n");
        sb.append("</body>\n");
        sb.append("</html>\n");
        return sb.toString();
    }

    /**
     * Method to call when ready to display the chart
     */
    public void render(){
        WebSettings settings = this.getSettings();
        // This must be on before loading, or neither the loader nor drawChart would run.
        settings.setJavaScriptEnabled(true);
        // The loader is added here so it is in head when generatePage runs, once however often
        // render is called.
        String loader = "https://www.gstatic.com/charts/loader.js";
        if (this.head.indexOf(loader) < 0) {
            this.addScript(loader);
        }
        this.loadData(this.generatePage(), "text/html", "UTF-8");
    }
}
