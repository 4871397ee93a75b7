/*
 * Base adapter that keeps an inflater and the exact list the superclass reads, so subclasses only
 * write getView.
 */
package com.miveto.momo.util;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表Adapter基类，mObjects 即父类使用的列表
 */
public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {
	protected Context mCtx;
	protected LayoutInflater mInflater;
	protected List<T> mObjects;

	public ArrayAdapter(Context context, List<T> objects) {
		// A null list becomes an empty ArrayList first, so mObjects and the superclass always
		// share one list; layout id 0 leaves row inflation to subclasses.
		super(context, 0, objects = objects == null ? new ArrayList<T>() : objects);
		mCtx = context;
		mInflater = LayoutInflater.from(context);
		mObjects = objects;
	}
}
