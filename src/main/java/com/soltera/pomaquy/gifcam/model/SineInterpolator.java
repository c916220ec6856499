/*
 * Maps input t to sin(2π·cycles·t), so t from 0 to 1 traces cycles full waves between -1 and 1.
 */
package com.soltera.pomaquy.gifcam.model;

import android.view.animation.Interpolator;

public class SineInterpolator implements Interpolator{

    private float cycles ;
    public SineInterpolator(float cycles) {
        this.cycles = cycles;
    }

    @Override
    public float getInterpolation(float input) {
        return (float)Math.sin(2.f * cycles * Math.PI * input);
    }
}
