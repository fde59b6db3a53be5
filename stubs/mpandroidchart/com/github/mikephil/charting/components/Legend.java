// Stand-in for MPAndroidChart 2.x, written for this project: only the members the app calls.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
