/*
 * Holds the start and end points, the latest walking, transit and driving search results, and at
 * most one selected route line for route planning, and saves the type of the last selected line
 * through CacheFile. Callers store results with the BaiduSet...Result methods and then pick a
 * line. Each select method first clears the other two selections, so the selected type follows
 * from which selection field is non-null. The previous and next helpers step cyclically through
 * the stored result's lines, and BaiduSetSelectedPreLine/NextLine apply them to whichever type is
 * selected. CalculateLineInfo and GetTurnType are static helpers that summarise a transit line and
 * map a turn text to a TURN_TYPE.
 */
package com.dratedor.yijian.manager;

import android.content.Context;

import com.baidu.mapapi.search.core.VehicleInfo;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.R;
import com.dratedor.yijian.Typedef.TURN_TYPE;
import com.dratedor.yijian.mymap.LineInfo;
import com.dratedor.yijian.mymap.MyPoiInfo;

public class MapRouteCacheManager
{
	/**
	 * 路线规划类型
	 */
	public static enum RouteType
	{
		Type_None,
		Type_Walking,
		Type_Transit,
		Type_Driving
	}
	
	/**
	 * Used only to read and write the saved last-selected route type through CacheFile.
	 */
	private Context mContext;

	private WalkingRouteResult mBaiduWalkingRouteResult;
	private TransitRouteResult mBaiduTransitRouteResult;
	private DrivingRouteResult mBaiduDrivingRouteResult;
	/**
	 * Public endpoints; this class itself only resets them, in Clear.
	 */
	public MyPoiInfo mFromLoc;
	public MyPoiInfo mToLoc;
	
	/**
	 * At most one of these three is non-null, because every selection setter calls
	 * ClearSelectedRouteLine before assigning.
	 */
	private WalkingRouteLine mBaiduSelWalkingRouteLine;
	private TransitRouteLine mBaiduSelTransitRouteLine;
	private DrivingRouteLine mBaiduSelDrivingRouteLine;
	
	public MapRouteCacheManager(Context context)
	{
		mContext = context;
	}
	
	public RouteType GetSelectedRouteType()
	{
		// Returns Type_None when nothing is selected, for example after Clear or
		// ClearSelectedRouteLine.
		return mBaiduSelWalkingRouteLine != null ?
						RouteType.Type_Walking :
							(mBaiduSelTransitRouteLine != null ?
									RouteType.Type_Transit :
										(mBaiduSelDrivingRouteLine != null ? RouteType.Type_Driving : RouteType.Type_None));
	}
	
	public RouteType GetLastSelectedRouteTypeFromCache()
	{
		return CacheFile.GetLastSelectedRouteType(mContext);
	}
	
	public void SaveLastSelectedRouteTypeToCache(RouteType type)
	{
		CacheFile.SetLastSelectedRouteType(mContext,type);
	}
	
	/**
	 * Resets endpoints, all three results and the selection, but leaves the saved last-selected
	 * type in CacheFile untouched.
	 */
	public void Clear()
	{
		mFromLoc = null;
		mToLoc = null;
		mBaiduWalkingRouteResult = null;
		mBaiduTransitRouteResult = null;
		mBaiduDrivingRouteResult = null;
		ClearSelectedRouteLine();
	}
	
	public void ClearSelectedRouteLine()
	{
		mBaiduSelWalkingRouteLine = null;
		mBaiduSelTransitRouteLine = null;
		mBaiduSelDrivingRouteLine = null;
	}
	
	public WalkingRouteResult BaiduGetWalkingResult()
	{
		return mBaiduWalkingRouteResult;
	}
	
	public TransitRouteResult BaiduGetTransitRouteResult()
	{
		return mBaiduTransitRouteResult;
	}
	
	public DrivingRouteResult BaiduGetBaiduDrivingRouteResult()
	{
		return mBaiduDrivingRouteResult;
	}
	
	public void BaiduSetWalkingResult(WalkingRouteResult res)
	{
		mBaiduWalkingRouteResult = res;
	}
	
	public void BaiduSetTransitRouteResult(TransitRouteResult res)
	{
		mBaiduTransitRouteResult = res;
	}
	
	public void BaiduSetDrivingRouteResult(DrivingRouteResult res)
	{
		mBaiduDrivingRouteResult = res;
	}
	
	public void BaiduSetSelectedWalkingLine(WalkingRouteLine line)
	{
		// Clearing first keeps a single selection, so GetSelectedRouteType reports walking, and
		// the type is saved at once.
		ClearSelectedRouteLine();
		mBaiduSelWalkingRouteLine = line;
		CacheFile.SetLastSelectedRouteType(mContext, RouteType.Type_Walking);
	}
	
	public void BaiduSetSelectedTransitLine(TransitRouteLine line)
	{
		ClearSelectedRouteLine();
		mBaiduSelTransitRouteLine = line;
		CacheFile.SetLastSelectedRouteType(mContext, RouteType.Type_Transit);
	}
	
	public void BaiduSetSelectedDrivingLine(DrivingRouteLine line)
	{
		ClearSelectedRouteLine();
		mBaiduSelDrivingRouteLine = line;
		CacheFile.SetLastSelectedRouteType(mContext, RouteType.Type_Driving);
	}
	
	public WalkingRouteLine BaiduGetSelectedWalkingLine()
	{
		return mBaiduSelWalkingRouteLine;
	}
	
	public TransitRouteLine BaiduGetSelectedTransitLine()
	{
		return mBaiduSelTransitRouteLine;
	}
	
	public DrivingRouteLine BaiduGetSelectedDrivingLine()
	{
		return mBaiduSelDrivingRouteLine;
	}
	
	static public LineInfo CalculateLineInfo(TransitRouteLine line)
	{
		// Walking steps add their distance to walkDistance. Each subway or bus step appends its
		// vehicle title and adds one to transferNo; the first title has no separator and later
		// ones follow "->". Other step types are ignored. Example: walk 300, bus A, walk 200,
		// subway B gives walkDistance 500, text "A->B" and transferNo 2.
		LineInfo info = new LineInfo();
		for (TransitRouteLine.TransitStep s : line.getAllStep())
		{
			switch (s.getStepType())
			{
			case WAKLING:
				info.walkDistance += s.getDistance();
				break;
			case SUBWAY:
			case BUSLINE:
				if (info.strTransferInfo.isEmpty())
				{
					VehicleInfo v = s.getVehicleInfo();
					info.strTransferInfo += v.getTitle();
				}
				else
				{
					VehicleInfo v = s.getVehicleInfo();
					info.strTransferInfo += "->" + v.getTitle();
				}
				info.transferNo++;
				break;
			}
		}
		return info;
	}
	
	static public TURN_TYPE GetTurnType(String strTurn, Context context)
	{
		// Null input yields NONE. Otherwise strTurn is matched against this Context's string
		// resources in the order below, and the first one found inside it decides the type. A
		// phrase that contains another listed phrase must therefore be tested before it, or it can
		// never match. Text that matches none yields NONE.
		TURN_TYPE type;
		if (strTurn == null)
		{
			type = TURN_TYPE.NONE;
		}
		else if (strTurn.contains(context.getString(R.string.turn_left_ahead_smoothly)))
		{
			type = TURN_TYPE.TURN_LEFT_AHEAD_SMOOTHLY;
		}
		else if (strTurn.contains(context.getString(R.string.turn_left_ahdad)))
		{
			type = TURN_TYPE.TURN_LEFT_AHEAD;
		}
		else if (strTurn.contains(context.getString(R.string.turn_left)))
		{
			type = TURN_TYPE.TURN_LEFT;
		}
		else if (strTurn.contains(context.getString(R.string.turn_right_ahead_smoothly)))
		{
			type = TURN_TYPE.TURN_RIGHT_AHEAD_SMOOTHLY;
		}
		else if (strTurn.contains(context.getString(R.string.turn_right_ahdad)))
		{
			type = TURN_TYPE.TURN_RIGHT_AHEAD;
		}
		else if (strTurn.contains(context.getString(R.string.turn_right)))
		{
			type = TURN_TYPE.TURN_RIGHT;
		}
		else if (strTurn.contains(context.getString(R.string.straight_left_ahead)))
		{
			type = TURN_TYPE.STRAIGHT_LEFT_AHEAD;
		}
		else if (strTurn.contains(context.getString(R.string.straight_right_ahead)))
		{
			type = TURN_TYPE.STRAIGHT_RIGHT_AHEAD;
		}
		else if (strTurn.contains(context.getString(R.string.straight)))
		{
			type = TURN_TYPE.STRAIGHT;
		}
		else if (strTurn.contains(context.getString(R.string.keep_left)))
		{
			type = TURN_TYPE.KEEP_LEFT;
		}
		else if (strTurn.contains(context.getString(R.string.keep_right)))
		{
			type = TURN_TYPE.KEEP_RIGHT;
		}
		else if (strTurn.contains(context.getString(R.string.by_the_middle)))
		{
			type = TURN_TYPE.BY_THE_MIDDLE;
		}
		else if (strTurn.contains(context.getString(R.string.turn_around)))
		{
			type = TURN_TYPE.TURN_AROUND;
		}
		else if (strTurn.contains(context.getString(R.string.roundabout)))
		{
			type = TURN_TYPE.ROUNDABOUT;
		}
		else if (strTurn.contains(context.getString(R.string.destination)))
		{
			type = TURN_TYPE.DESTINATION;
		}
		else 
		{
			type = TURN_TYPE.NONE;
		}
		return type;
	}
	
	/**
	 * Requires the walking result to be set. With zero or one line there is nothing to switch to,
	 * so null is returned. Otherwise it steps back one line and wraps around: with 3 lines, a
	 * selection at index 0, or one not in the list where indexOf gives -1, sets idx to 3 and
	 * returns the line at index 2.
	 */
	public WalkingRouteLine BaiduGetPreWalkingLine()
	{
		WalkingRouteLine line;
		if (mBaiduWalkingRouteResult.getRouteLines().size() <= 1)
		{
			line = null;
		}
		else
		{
			int idx = mBaiduWalkingRouteResult.getRouteLines().indexOf(mBaiduSelWalkingRouteLine);
			if (idx <= 0)
			{
				idx = mBaiduWalkingRouteResult.getRouteLines().size();
			}
			line = mBaiduWalkingRouteResult.getRouteLines().get(idx - 1);
		}
		return line;
	}
	
	/**
	 * Same precondition as the previous-line method, but it steps forward with wrap-around. With 3
	 * lines, a selection at index 2 resets idx to -1 and returns index 0. A selection not in the
	 * list (-1) also returns index 0.
	 */
	public WalkingRouteLine BaiduGetNextWalkingLine()
	{
		WalkingRouteLine line;
		if (mBaiduWalkingRouteResult.getRouteLines().size() <= 1)
		{
			line = null;
		}
		else
		{
			int idx = mBaiduWalkingRouteResult.getRouteLines().indexOf(mBaiduSelWalkingRouteLine);
			if (idx >= (mBaiduWalkingRouteResult.getRouteLines().size() - 1))
			{
				idx = -1;
			}
			line = mBaiduWalkingRouteResult.getRouteLines().get(idx + 1);
		}
		return line;
	}
	
	/**
	 * Transit counterpart of BaiduGetPreWalkingLine: it returns null for fewer than two lines and
	 * wraps from the first line to the last.
	 */
	public TransitRouteLine BaiduGetPreTransitLine()
	{
		TransitRouteLine line;
		if (mBaiduTransitRouteResult.getRouteLines().size() <= 1)
		{
			line = null;
		}
		else
		{
			int idx = mBaiduTransitRouteResult.getRouteLines().indexOf(mBaiduSelTransitRouteLine);
			if (idx <= 0)
			{
				idx = mBaiduTransitRouteResult.getRouteLines().size();
			}
			line = mBaiduTransitRouteResult.getRouteLines().get(idx - 1);
		}
		return line;
	}
	
	/**
	 * Transit counterpart of BaiduGetNextWalkingLine, wrapping from the last line to the first.
	 */
	public TransitRouteLine BaiduGetNextTransitLine()
	{
		TransitRouteLine line;
		if (mBaiduTransitRouteResult.getRouteLines().size() <= 1)
		{
			line = null;
		}
		else
		{
			int idx = mBaiduTransitRouteResult.getRouteLines().indexOf(mBaiduSelTransitRouteLine);
			if (idx >= (mBaiduTransitRouteResult.getRouteLines().size() - 1))
			{
				idx = -1;
			}
			line = mBaiduTransitRouteResult.getRouteLines().get(idx + 1);
		}
		return line;
	}
	
	/**
	 * Driving counterpart of BaiduGetPreWalkingLine.
	 */
	public DrivingRouteLine BaiduGetPreDrivingLine()
	{
		DrivingRouteLine line;
		if (mBaiduDrivingRouteResult.getRouteLines().size() <= 1)
		{
			line = null;
		}
		else
		{
			int idx = mBaiduDrivingRouteResult.getRouteLines().indexOf(mBaiduSelDrivingRouteLine);
			if (idx <= 0)
			{
				idx = mBaiduDrivingRouteResult.getRouteLines().size();
			}
			line = mBaiduDrivingRouteResult.getRouteLines().get(idx - 1);
		}
		return line;
	}
	
	/**
	 * Driving counterpart of BaiduGetNextWalkingLine.
	 */
	public DrivingRouteLine BaiduGetNextDrivingLine()
	{
		DrivingRouteLine line;
		if (mBaiduDrivingRouteResult.getRouteLines().size() <= 1)
		{
			line = null;
		}
		else
		{
			int idx = mBaiduDrivingRouteResult.getRouteLines().indexOf(mBaiduSelDrivingRouteLine);
			if (idx >= (mBaiduDrivingRouteResult.getRouteLines().size() - 1))
			{
				idx = -1;
			}
			line = mBaiduDrivingRouteResult.getRouteLines().get(idx + 1);
		}
		return line;
	}
	
	/**
	 * Moves the selection back within the currently selected type. Nothing changes when no line is
	 * selected or the result has fewer than two lines. The chosen setter also saves the type
	 * again.
	 */
	public void BaiduSetSelectedPreLine()
	{
		if (GetSelectedRouteType() == RouteType.Type_Driving)
		{
			DrivingRouteLine preLine = BaiduGetPreDrivingLine();
			if (preLine != null)
			{
				BaiduSetSelectedDrivingLine(preLine);
			}
		}
		else if (GetSelectedRouteType() == RouteType.Type_Transit)
		{
			TransitRouteLine preLine = BaiduGetPreTransitLine();
			if (preLine != null)
			{
				BaiduSetSelectedTransitLine(preLine);
			}
		}
		else if (GetSelectedRouteType() == RouteType.Type_Walking)
		{
			WalkingRouteLine preLine = BaiduGetPreWalkingLine();
			if (preLine != null)
			{
				BaiduSetSelectedWalkingLine(preLine);
			}
		}
	}
	
	/**
	 * Moves the selection forward, with the same rules as BaiduSetSelectedPreLine.
	 */
	public void BaiduSetSelectedNextLine()
	{
		if (GetSelectedRouteType() == RouteType.Type_Driving)
		{
			DrivingRouteLine nextLine = BaiduGetNextDrivingLine();
			if (nextLine != null)
			{
				BaiduSetSelectedDrivingLine(nextLine);
			}
		}
		else if (GetSelectedRouteType() == RouteType.Type_Transit)
		{
			TransitRouteLine nextLine = BaiduGetNextTransitLine();
			if (nextLine != null)
			{
				BaiduSetSelectedTransitLine(nextLine);
			}
		}
		else if (GetSelectedRouteType() == RouteType.Type_Walking)
		{
			WalkingRouteLine nextLine = BaiduGetNextWalkingLine();
			if (nextLine != null)
			{
				BaiduSetSelectedWalkingLine(nextLine);
			}
		}
	}

}
