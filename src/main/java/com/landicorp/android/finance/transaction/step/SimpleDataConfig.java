/*
 * Produces a data item's value by running the configured getter against a DataManager, optionally
 * trimming it, then cutting a substring by offset and length through StringUtil.subString.
 * setValue must have been called before getValue, because the getter starts out null.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.util.StringUtil;

public class SimpleDataConfig implements DataConfig{

	private String id;
	private ValueGetter getter;
	private int offset = 0;
	private int len = -1;

	private boolean trim;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public void setTrimEnabled(String enable) {
		// Only the exact lowercase string "true" enables trimming; null or "TRUE" leave it off.
		trim = "true".equals(enable);
	}

	@Override
	public String getValue(DataManager manager) {
		String value = getter.getValue(manager);
		// A missing value skips both the trim and the substring steps.
		if(value == null)
			return null;
		// Trimming runs before the substring, so the offset counts from the first non-space
		// character. For example, "  1234" with offset 1 becomes "1234" before the offset applies.
		if(trim)
			value = value.trim();
		return StringUtil.subString(value, offset, len);
	}

	public void setValue(String value) {
		getter = ValueGetterCreator.create(value);
	}

	public int getValueOffset() {
		return offset;
	}

	public void setValueOffset(int p_offset) {
		// A negative offset is logged and ignored, so the previous offset stays in effect.
		if(p_offset < 0 ){
			Log.w("DataConfig","offset is not valid!");
			return;
		}
		offset = p_offset;
	}

	public int getValueLength() {
		return len;
	}

	public void setValueLength(int len) {
		this.len = len;
	}

}
