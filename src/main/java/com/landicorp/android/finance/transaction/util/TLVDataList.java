package com.landicorp.android.finance.transaction.util;

import com.landicorp.android.eptapi.utils.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A TLVDataList hold all TLVData basic object.
 */
public class TLVDataList {

	private List<TLVData> data = new ArrayList<TLVData>();

	/**
	 * Transfer from binary to Object
	 * 
	 * @param data
	 */
	static public TLVDataList fromBinary(byte[] data) {
		TLVDataList list = new TLVDataList();
		int offset = 0;
		// Parsing stops at the first element fromRawData cannot read, so trailing bytes are
		// dropped.
		while (offset < data.length) {
			TLVData tlv = TLVData.fromRawData(data, offset);
			if (tlv == null) {
				break;
			}
			list.addTLV(tlv);
			// Advances by the element's full raw length, tag and length bytes included.
			offset += tlv.getRawData().length;
		}
		return list;
	}
	
	/**
	 * Transfer from hex string to Object
	 * 
	 * @param data
	 */
	static public TLVDataList fromBinary(String data) {
		// Expects a hex string, converted to bytes first.
		return fromBinary(BytesUtil.hexString2Bytes(data));
	}

	/**
	 * The size of TLVDataList
	 * 
	 * @return size
	 */
	public int size() {
		return data.size();
	}

	/**
	 * Merge all TLVData binarys to one binary data.
	 * 
	 * @return merged binary data
	 */
	public byte[] toBinary() {
		byte[][] allData = new byte[data.size()][];
		for (int i = 0; i < data.size(); i++)
			allData[i] = data.get(i).getRawData();
		// Concatenates raw elements in list order.
		return BytesUtil.merage(allData);
	}

	/**
	 * Check if tagIndex tag exist
	 * 
	 * @param tagIndex
	 */
	public boolean contains(String tagIndex) {
		return getTLV(tagIndex) != null;
	}

	/**
	 * Get the TLV data by tag, if there's not such the data, return null.
	 * 
	 * @param tagIndex
	 * @return TLV data
	 */
	public TLVData getTLV(String tagIndex) {
		// Returns only the first element with that tag when tags repeat.
		for (TLVData d : data)
			if (d.getTag().equals(tagIndex))
				return d;
		return null;
	}

	/**
	 * Get the TLV data by tags, if there's not such the data, return null.
	 * 
	 * @param tags
	 * @return TLV data
	 */
	public TLVDataList getTLVs(String... tags) {
		TLVDataList l = new TLVDataList();
		for (String tag : tags) {
			TLVData tlvData = getTLV(tag);
			if (tlvData != null) {
				l.addTLV(tlvData);
			}
		}
		// Returns null rather than an empty list when no tag matched; result order follows the
		// tags argument.
		if (l.size() == 0)
			return null;
		return l;
	}

	/**
	 * Get the TLV data by index.
	 * 
	 * @param index
	 *            from 0
	 * @return TLV data
	 */
	public TLVData getTLV(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
		return data.get(index);
	}

	/**
	 * add the TLV data
	 * 
	 * @param tlv
	 */
	public void addTLV(TLVData tlv) {
		// Invalid elements are rejected here, so fromBinary throws if the parser yields one.
		if (!tlv.isValid())
			throw new IllegalArgumentException("tlv is not valid!");
		data.add(tlv);
	}

	/**
	 * Only retain tags in param list
	 * 
	 * @param tagIndex
	 *            only retain this param's tags
	 */
	public void retainAll(String... tagIndex) {
		List<String> l = Arrays.asList(tagIndex);
		int i = 0;
		// The index advances only when nothing was removed, because removal shifts the next
		// element into position i.
		while (i < data.size()) {
			TLVData d = data.get(i);
			if (!l.contains(d.getTag())) {
				data.remove(i);
			} else {
				i++;
			}
		}
	}

	/**
	 * remove tagIndex tag
	 * 
	 * @param tagIndex
	 */
	public void remove(String tagIndex) {
		int i = 0;
		while (i < data.size()) {
			TLVData d = data.get(i);
			if (tagIndex.equals(d.getTag())) {
				data.remove(i);
			} else {
				i++;
			}
		}
	}

	/**
	 * remove tagIndex tags
	 * 
	 * @param tagIndex
	 */
	public void removeAll(String... tagIndex) {
		List<String> l = Arrays.asList(tagIndex);
		int i = 0;
		while (i < data.size()) {
			TLVData d = data.get(i);
			if (l.contains(d.getTag())) {
				data.remove(i);
			} else {
				i++;
			}
		}
	}

	@Override
	public String toString() {
		// An empty list prints Object's default text, not an empty hex string.
		if (data.isEmpty())
			return super.toString();
		else
			return BytesUtil.bytes2HexString(toBinary());
	}
}
