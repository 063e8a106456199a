/*
 * Base for the contact accessors: init keeps the context and its content resolver for subclass
 * queries, so init must be called before any query.
 */
package com.pelnolia.util;

import android.content.ContentResolver;
import android.content.Context;

public abstract class AbstractContactAccessor implements ContactAccessor {
		
	protected Context context;
	protected ContentResolver cr;
	
	@Override
	public void init(Context context) {
		this.context = context;
		this.cr = context.getContentResolver();		
	}

}
