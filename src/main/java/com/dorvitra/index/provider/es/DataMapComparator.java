package com.dorvitra.index.provider.es;

import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.queries.SortQueryObject;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

	/**
	 * Orders rows by the sort list in order, using the first column whose values differ.
	 */
	public class DataMapComparator implements Comparator<Map<String, Object>> {
		
		List<SortQueryObject> sortQueryList = null;

		/**
		 * The order in which rows were first compared, which is the order a sorted set receives
		 * them; rows with equal content share one entry. Weak, so rows the caller drops are not
		 * held.
		 */
		private final Map<Map<String, Object>, Long> arrivalOrder = new WeakHashMap<>();
		private long arrivals = 0;

		public DataMapComparator(List<SortQueryObject> sortQueryList) {
			this.sortQueryList = sortQueryList;
		}

		/**
		 * Rows that match on every sort column, or all rows when the sort list is empty, keep
		 * their arrival order. Only rows with equal content compare as 0, so a sorted set keeps
		 * every distinct row.
		 */
		@Override
		public int compare(Map<String, Object> row1, Map<String, Object> row2) {
			long arrival2 = arrivalOrder.computeIfAbsent(row2, row -> arrivals++);
			long arrival1 = arrivalOrder.computeIfAbsent(row1, row -> arrivals++);
			int result = 0;
			for (SortQueryObject sortQryObj : sortQueryList) {
				
				String colId = sortQryObj.getColumnInfo().getColumnId();				
				boolean isString = sortQryObj.getColumnInfo().getColumnType() == SystemDataType.STRING;
				
				if(isString){
					result = compareStringValues(row1.get(colId), row2.get(colId));
				} else {
					result = compareValues(row1.get(colId),row2.get(colId));
				}
				
				if (result == 0)
					continue;
				// Descending is applied after the null handling, so the position of nulls flips as
				// well.
				if (sortQryObj.getDirection() == Constants.SortDirection.DESCENDING) {
					result = result * -1;
				}
				break;
			}
			if(result == 0){
				result = Long.compare(arrival1, arrival2);
			}
			return result;
		}
		
		/**
		 * Nulls sort first in ascending order. Both values must be the same Comparable type,
		 * otherwise compareTo throws ClassCastException.
		 */
		private  <T extends Comparable<T>> int compareValues(Object d1,Object d2) {
			if (d1 == null || d2 == null) {
	            if (d1 == null && d2 == null) {
	                return 0;
	            } else if (d1 == null) {
	                return -1;
	            } else {
	                return 1;
	            }
	        }

			@SuppressWarnings("unchecked")
			T a = (T) d1;
			
			@SuppressWarnings("unchecked")
			T b = (T) d2;
			return a.compareTo(b);
		}

		/**
		 * Unlike compareValues, nulls sort last in ascending order. Non-null values must be
		 * Strings; case is ignored, so "abc" equals "ABC".
		 */
		private  <T extends Comparable<T>> int compareStringValues(Object d1,Object d2) {			
			if (d1 == null || d2 == null) {
	            if (d1 == null && d2 == null) {
	                return 0;
	            } else if (d1 == null) {
	                return 1;
	            } else {
	                return -1;
	            }
	        }
			
			String a = (String) d1;
			String b = (String) d2;
			return a.compareToIgnoreCase(b);
		}
	}
