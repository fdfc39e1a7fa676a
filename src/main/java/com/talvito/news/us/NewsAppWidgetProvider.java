package com.talvito.news.us;

import android.appwidget.AppWidgetProvider;

/**
 * The home screen widget's receiver. ACTION_WIDGET_FIRST asks it to show its first item again.
 */
public class NewsAppWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_WIDGET_FIRST = "com.talvito.news.us.ACTION_WIDGET_FIRST";
}
