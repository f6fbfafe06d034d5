// Stand-in for the GL image library's GPUImageColorMatrixFilter, a plain replacement written for
// this project. It applies the matrix on the CPU with android.graphics.ColorMatrix.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * colorMatrix is 4x4, row by row: red out = m[0] * r + m[1] * g + m[2] * b + m[3] * a, and so on.
 * intensity mixes the original (0) with the fully filtered colour (1).
 */
public class GPUImageColorMatrixFilter extends GPUImageFilter {

    private final float intensity;
    private final float[] colorMatrix;

    public GPUImageColorMatrixFilter(float intensity, float[] colorMatrix) {
        this.intensity = intensity;
        this.colorMatrix = colorMatrix;
    }

    @Override
    ColorFilter getColorFilter() {
        float[] matrix = new float[20];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float identity = row == col ? 1f : 0f;
                matrix[row * 5 + col] = identity + intensity * (colorMatrix[row * 4 + col] - identity);
            }
        }
        return new ColorMatrixColorFilter(new ColorMatrix(matrix));
    }
}
