/*
 * Holds one level of parsed TLV data as leaf TlvItem records and nested TlvFather children, which
 * TlvUtil.buildTlvList fills.
 */
package com.huawei.norvovel.datatype;

import app.common.tlv.TlvItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 表示一个TLV结构的类
 */
public class TlvFather {
    private List<TlvItem> mTlvList;

    private List<TlvFather> mTlvFatherList;

    public TlvFather() {
        mTlvList = new ArrayList<TlvItem>(10);
        mTlvFatherList = new ArrayList<TlvFather>(10);
    }

    /**
     * Returns the stored list itself, which buildTlvList appends to; the constructor always sets
     * it.
     */
    public List<TlvItem> getTlvList() {
        return mTlvList != null ? mTlvList : new ArrayList<TlvItem>(10);
    }

    public List<TlvFather> getTlvFatherList() {
        return mTlvFatherList != null ? mTlvFatherList : new ArrayList<TlvFather>(10);
    }
}
