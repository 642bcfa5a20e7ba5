/*
 * Extends BillCalculator; its one added method has an empty body.
 */
package com.torviren.quavero.tariff;

public class BillCalculatorSubClass extends BillCalculator {

    public void BillCalculatorSubClass() {
    }
}
