package com.pelnolia.util;

import com.pelnolia.R;
import com.pelnolia.core.AppTip;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Singleton holding a fixed list of eighteen tips, picked at random.
 */
public class TopTips {
	
	private List<AppTip> _topTips = new ArrayList<AppTip>();

	private Random _rng;
	
	private static TopTips  instance = null;
	
	private TopTips()
	{
		
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_one));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_two));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_three));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_four));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_five));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_six));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_seven));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_eight));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_nine));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_ten));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_eleven));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_twelve));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_thirteen));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_fourteen));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_fifteen));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_sixteen));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_seventeen));
		_topTips.add(new AppTip(AppTip.TEXT_TYPE,R.string.tip_eighteen));
		
		_rng = new Random();
		// Seeded from the current time in milliseconds, so the order of tips differs between runs.
		_rng.setSeed(new Date().getTime());
		
	}
	
	/**
	 * Built on the first call with no locking, so concurrent first calls could each create an
	 * instance.
	 */
	public static TopTips getInstance()
	{
		if (instance == null){
			instance = new TopTips();
		}
		return instance;
		
	}
	
	public AppTip getRandomTip()
	{

		// nextInt(size) returns 0 to size-1; with eighteen tips the index is 0 to 17.
		return _topTips.get(_rng.nextInt(_topTips.size()));
	}
	
	
}
