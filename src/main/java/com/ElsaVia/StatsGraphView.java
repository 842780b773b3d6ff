/*
 * Draws a rating-over-time chart for a list of StatsEntry items. The constructor converts fixed dp
 * paddings into pixels using the given density. onDraw scans the entries to find the date and
 * rating ranges, widens the rating range, and then draws labelled horizontal gridlines, a blue
 * path through the entries in list order, and a filled marker with rating text at the first entry.
 * DateToX and RatingToY read the ranges that onDraw stores in fields, so they only give sensible
 * results after that scan.
 */
package com.ElsaVia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;

public class StatsGraphView extends View { 
	Context mContext;
	ArrayList<StatsEntry> Entries;
	private static int ScreenHeight = 250;
	float width, height;
	private float LeftPadding, RightPadding, TopPadding, BottomPadding, RankTopPadding, RankBottomPadding, RankGridlineSpacing;
	Date minDate, maxDate;
	int minRating, maxRating;
	float PixelDensity;
	int ScreenWidth;
	
	public StatsGraphView(Context context, ArrayList<StatsEntry> entries, int screenWidth, float pixelDensity) {
		super(context);
		mContext = context;
		ScreenWidth = screenWidth;
		PixelDensity = pixelDensity;
		this.Entries = entries;
		this.LeftPadding = 20.0f * pixelDensity;
		this.RightPadding = 50.0f * pixelDensity;
		this.TopPadding = 0.0f * pixelDensity;
		this.BottomPadding = 25.0f * pixelDensity;
		this.RankTopPadding = 50.0f * pixelDensity;
		this.RankBottomPadding = 50.0f * pixelDensity;
		this.RankGridlineSpacing = 50.0f * pixelDensity; 
		this.width = screenWidth;
		// Height is fixed at ScreenHeight dp converted to pixels. Width is taken as given, already
		// in pixels.
		this.height = StatsGraphView.ScreenHeight * pixelDensity;
	}
       
    @Override
    protected void onDraw(Canvas canvas) {
		if (Entries == null || Entries.size() == 0)
			return;
		
		Paint paint = new Paint();
		
	    // Make sure that the Ranking Range is setup correctly (including padding)
		minRating = Integer.MAX_VALUE;
		maxRating = Integer.MIN_VALUE;
		// The date range starts inverted, with max at the epoch and min at now, so the first entry
		// replaces both bounds.
		maxDate = new Date(0);
		minDate = new Date();
	    for (StatsEntry ge : Entries)
	    {
	    	if (ge.Rating < minRating) minRating = ge.Rating;
	    	if (ge.Rating > maxRating) maxRating = ge.Rating;
	    	if (ge.Date.compareTo(minDate) < 0) minDate = ge.Date;
	    	if (ge.Date.compareTo(maxDate) > 0) maxDate = ge.Date;
	    }
	    
	    // When every entry shares one timestamp, the span would be zero and DateToX would divide
	    // by zero. The range is stretched from the epoch to just past that time, which places the
	    // point near the right edge.
	    if (maxDate.getTime() == minDate.getTime())
	    {
	    	maxDate = new Date(minDate.getTime() + 50065408L);
	    	minDate = new Date(0);
	    }
	    // Padding is added in rating units. For example, at density 1, ratings 1400 to 1600 become
	    // a range of 1350 to 1650, with gridlines at 1350, 1400 and so on up to 1650.
	    minRating = (int)(minRating - RankBottomPadding);
	    maxRating = (int)(maxRating + RankTopPadding);
	    	    
	    paint.setStrokeWidth(3.0F);
	    paint.setColor(Color.DKGRAY);
	    
	    // Add the ranking grid lines and values
		for (float ratingvalue = minRating; ratingvalue <= maxRating; ratingvalue += RankGridlineSpacing)
		{
			float lefty = RatingToY(ratingvalue);
			float leftx = DateToX(minDate);
			float righty = RatingToY(ratingvalue);
			float rightx = DateToX(maxDate);
			
		    paint.setStrokeWidth(2.0F);
		    paint.setColor(Color.DKGRAY);
		    canvas.drawLine(leftx, lefty, rightx, righty, paint);
		    
			paint.setTextSize(12.0f * PixelDensity);
			String text = String.format("%.0f", ratingvalue);
			// Each label sits just below its gridline at the left edge.
			canvas.drawText(text, leftx, lefty + 12*PixelDensity, paint);
		}	
		
		// Draw the rating line
		StatsEntry startEntry = Entries.get(0);
	    Path path = new Path();
	    path.moveTo(DateToX(startEntry.Date), RatingToY(startEntry.Rating));
	    for (int idx=1; idx < Entries.size(); idx++)
	    {
	    	StatsEntry entry = Entries.get(idx);
	    	path.lineTo(DateToX(entry.Date), RatingToY(entry.Rating));
	    }
	    	    
	    paint.setStrokeWidth(5.0f * PixelDensity);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeJoin(Paint.Join.ROUND);
	    paint.setStrokeMiter(0.0f);
	    
		int lineColor = Color.rgb(27, 161, 226); // blue 
		paint.setColor(lineColor);
	    canvas.drawPath(path, paint);
	    
	    // Add the current rating marker (and text)
	    paint.setStyle(Paint.Style.FILL);
	    // The marker and its text go on the first entry of the list, not the last one drawn by the
	    // path.
	    StatsEntry en = Entries.get(0);
	    canvas.drawCircle(DateToX(en.Date), RatingToY(en.Rating), 7.0f * PixelDensity, paint);
	    paint.setColor(Color.WHITE);
	    paint.setTextSize(20.0f * PixelDensity);
	    canvas.drawText(en.RatingString, DateToX(en.Date) - 20.0f * PixelDensity, RatingToY(en.Rating) -  10.0f * PixelDensity, paint);
    	   	
	    // Invalidating from onDraw schedules another draw, so the view keeps redrawing while it is
	    // visible.
	    this.invalidate();
    }
    
	private float DateToX(Date timepoint)
	{
	    // This is the fraction of the date span, 0 at minDate and 1 at maxDate, scaled into the
	    // width between the side paddings.
	    double pctDistAlongDateSpan = ((double)(timepoint.getTime() - minDate.getTime())) / (maxDate.getTime() - minDate.getTime());
	    return (float)(LeftPadding + (width - LeftPadding - RightPadding)*pctDistAlongDateSpan);
	}
	
	private float RatingToY(float rating)
	{
	    // Maps minRating to height minus BottomPadding and maxRating to TopPadding. For example,
	    // density 1 gives height 250 and graph height 225, so the midpoint rating lands at y
	    // 112.5.
	    float pctDistAlongRatingSpan = (rating - minRating) / (maxRating - minRating);	    
	    float graphHeight = height - TopPadding - BottomPadding;
	    return height - (graphHeight * pctDistAlongRatingSpan + BottomPadding);
	}
}
