package com.torviren.quavero.tariff.plans;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the best Memento per bill-type key.
 */
class CareTaker {
    private Map<String, Memento> mementoList = new HashMap<String, Memento>();

    public boolean add(String key, Memento memento) {
        return add(key, memento, false);
    }

    /**
     * Replaces a stored memento only when cheaper or forced. A new "call, sms, data" is compared
     * with the sum of all stored totals and, if it wins, replaces them all. Example: 40 + 20 + 30
     * = 90, so 80 wins.
     */
    public boolean add(String key, Memento memento, boolean forceAdd) {
        boolean isUpdated = false;
        // Add the memento against the respective key
        if (mementoList.get(key) != null) {
            if (memento.total < mementoList.get(key).total || forceAdd) {
                mementoList.put(key, memento);
                isUpdated = true;
            }
        } else if (key.equalsIgnoreCase("call, sms, data")) {
            int totalBill = 0;
            for (Memento m : mementoList.values()) {
                totalBill += m.total;
            }
            if (memento.total < totalBill || forceAdd) {
                mementoList.clear();
                mementoList.put(key, memento);
                isUpdated = true;
            }
        } else {
            mementoList.put(key, memento);
            isUpdated = true;
        }

        return isUpdated;
    }

    public Memento get(String key){
        return mementoList.get(key);
    }

    public void clear() {
        mementoList.clear();
    }
}
