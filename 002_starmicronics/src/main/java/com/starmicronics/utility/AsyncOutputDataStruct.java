/*
 * Pairs a raw list that buffers asynchronous output data with the output ID reported when that
 * output completes. Callers drain the list from the front with removeAsyncOutputFirstElement and
 * check it with size or isEmpty.
 */
package com.starmicronics.utility;

import java.util.ArrayList;
import java.util.List;

public class AsyncOutputDataStruct {
	/**
	 * The data struct to buffer the async data
	 */
	private List m_asyncOutputByteList = new ArrayList();
	/**
	 * The AsyncOutput ID of OutputCompleteEvent
	 */
	private int m_outputID = 0;
	
	public AsyncOutputDataStruct() {
	}
	
	public AsyncOutputDataStruct(int outputID) {
		m_outputID = outputID;
	}
	
	/**
	 * Keeps the caller's list reference rather than a copy, so later changes by either side are
	 * seen by both; the setters behave the same way.
	 */
	public AsyncOutputDataStruct(List asyncOutputByteList, int outputID) {
		m_asyncOutputByteList = asyncOutputByteList;
		m_outputID = outputID;
	}
	
	public int getOutputID() {
		return m_outputID;
	}
	
	public void setOutputID(int outputID) {
		m_outputID = outputID;
	}	
	
	public List getAsyncOutputByteList() {
		return m_asyncOutputByteList;
	}
	
	/**
	 * Returns false on an empty list instead of throwing; otherwise drops index 0, so elements
	 * leave in the order they were added.
	 */
	public boolean removeAsyncOutputFirstElement() {
		if (m_asyncOutputByteList.isEmpty()){
			return false;
		}

		m_asyncOutputByteList.remove(0);

		return true;
	}
	
	public void setAsyncOutputByteList(List asyncOutputByteList) {
		m_asyncOutputByteList = asyncOutputByteList;
	}
	
	public void setAsyncOutputDataStruct(List asyncOutputByteList, int outputID) {
		m_asyncOutputByteList = asyncOutputByteList;
		m_outputID = outputID;
	}
	
	public int size() {
		return m_asyncOutputByteList.size();
	}

	public boolean isEmpty() {
		return m_asyncOutputByteList.isEmpty();
	}
}
