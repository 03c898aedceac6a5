/*
 * Callback run after a drag changes a slider's value.
 */
package net.syretra.gui.widget;

public interface SliderListener {

  void onSliderChange(Slider slider);

}
