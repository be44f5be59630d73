/*
 * Maps animation progress to one minus a decaying cosine, overshooting and oscillating around 1.
 */
package unnamed;

import android.view.animation.Interpolator;

public class ElasticInterpolator implements Interpolator{
    double decay = 1;
    double frequency = 10;

    public ElasticInterpolator(double decay, double frequency)
    {
        this.decay = decay;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float input) {
        // Input 0 yields 1 - 1*1 = 0.
        return (float)(1.0-(Math.pow(Math.E,-input/decay)*Math.cos(frequency*input)));
    }
}
