/*
 * Keeps an ordered list of byte arrays with an optional tag object; every accessor locks the
 * instance, so threads can share one set.
 */
package com.starmicronics.utility;

import java.util.Vector;

public class OutputDataSet {
    Vector m_outputDataSet = null;
    Object m_tag = null;


    public OutputDataSet() {
        m_outputDataSet = new Vector();
    }

    public OutputDataSet(Object tag) {
        m_outputDataSet = new Vector();
        m_tag = tag;
    }

    public synchronized Object getTag() {
        return m_tag;
    }

    public synchronized void setTag(Object tag) {
        m_tag = tag;
    }

    public synchronized int getSize() {
        return m_outputDataSet.size();
    }

    public synchronized void addOutputData(byte[] bytes) {
        m_outputDataSet.add(bytes);
    }

    public synchronized void addOutputData(OutputDataSet outputDataSet) {
        if (outputDataSet == null) return;
        // Appends the other set's arrays after the existing ones, keeping their order; the same
        // array references are stored, not copies.
        m_outputDataSet.addAll(outputDataSet.m_outputDataSet);
    }

    public synchronized byte[] getOutputData(int index) throws ArrayIndexOutOfBoundsException {
        // A negative index skips this check, but Vector.get throws ArrayIndexOutOfBoundsException
        // for it as well.
        if (index >= m_outputDataSet.size()) throw new ArrayIndexOutOfBoundsException();

        return (byte[]) m_outputDataSet.get(index);
    }

    public synchronized boolean isEmpty() {
        return m_outputDataSet.isEmpty();
    }

}
