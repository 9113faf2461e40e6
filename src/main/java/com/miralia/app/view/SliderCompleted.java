/*
 * Completion callbacks: EnterSeekBar calls the enter method, ExitSeekBar the exit one.
 */
package com.miralia.app.view;

public interface SliderCompleted {

    void sliderEnterCompleleted();

    void sliderExitCompleleted();

}
