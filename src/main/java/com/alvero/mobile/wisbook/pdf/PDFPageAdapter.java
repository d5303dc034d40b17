/*
 * Supplies one PDFPageView per list position from a MuPDFCore document, handling positions as
 * one-based page numbers that reach the core as position minus one. Page sizes are fetched once,
 * widened by the page mode and cached. renderPage draws one page, or two pages side by side in
 * mode 2, into a patch of a caller's bitmap.
 */
package com.alvero.mobile.wisbook.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.artifex.mupdf.MuPDFCore;

public class PDFPageAdapter extends BaseAdapter 
{
	private final Context mContext;
	private final MuPDFCore mCore;
	private int mPageCount = 0;
	/**
	 * Page sizes keyed by list position, filled lazily in getView so the core is asked for each
	 * size only once.
	 */
	private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();
	private int _pageMode = 1; //页表现模式: 1 : 单页显示,2 :两页显示
	
    public PDFPageAdapter(Context c, MuPDFCore core, int pm)
    {
		mContext = c;
		mCore = core;
        mPageCount = mCore.countPages();
        _pageMode = pm;
    }

    public int getCount()
    {
        return mPageCount;
    }

    public Object getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        return 0;
    }
    
    public MuPDFCore getPDFCore()
    {
    	return mCore;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	PDFPageView v;
        if (convertView == null)
            v = new PDFPageView(mContext, this, new Point(parent.getWidth(), parent.getHeight()));
        else
        	v = (PDFPageView)convertView;

        PointF pageSize = mPageSizes.get(position);
        if (pageSize != null) 
        {
            // We already know the page size. Set it up
            // immediately
            v.setPage(position, pageSize);
        }
        else
        {
            // Make a blank view
        	v.blank(position);
            PointF pt = mCore.getPageSize(position-1);
            
            // In two-page mode the width is doubled so one view holds a spread, e.g. a 600 by 800
            // page becomes 1200 by 800.
            pt.x *= _pageMode;
            mPageSizes.put(position, pt);
            // See if the view has been told to use this
            // page yet
            if (v.getPage() == position)
            	v.setPage(position, pt);
        }

        return v;
    }
    // Draws the page on a white background; in two-page mode the next page is drawn to its right
    public void renderPage(int pageNo, Bitmap bm, int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight)
    {
    	bm.eraseColor(0xFFFFFFFF);
    	if(_pageMode == 2)
    	{
    		// Both pages use half the bitmap width; the second page's patch is shifted left by
    		// half, so with sizeX 1000 and patchX 0 that page starts at bitmap x 500.
    		mCore.drawPage(pageNo-1, bm, sizeX/2, sizeY, patchX, patchY, patchWidth, patchHeight);
    		// pageNo is one-based, so a right-hand page exists only while pageNo is below the
    		// count; on the last page the right half stays white.
    		if(pageNo < mPageCount)
    			mCore.drawPage(pageNo, bm, sizeX/2, sizeY, patchX-sizeX/2, patchY, patchWidth, patchHeight);
    	}
    	else
    		mCore.drawPage(pageNo - 1, bm, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight);
    }
}
