package com.ralderio;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class MFCCMatlabTest{
	
	@Test
	public void timeDomainFeaturesOfASine(){
		double[] f = new MFCCMatlab(ClassifySoundTest.tone(440, 0.5)).getFeatSound();
		int t = ClassifySound.N*ClassifySound.num_mfcc_feat;
		assertEquals(2*440.0/ClassifySound.RECORDER_SAMPLERATE, f[t], 1e-3);
		assertEquals(0.5/Math.sqrt(2), f[t+1], 1e-3);
		assertEquals(0.5, f[t+2], 1e-3);
	}
	
	@Test
	public void steadyToneHasNoSpreadAndNoDeltas(){
		// A whole number of cycles in each frame shift, and a zero crossing just before each frame,
		// so pre-emphasis leaves every frame the same.
		int shift = (int) Math.round(1e-3*ClassifySound.TS*ClassifySound.RECORDER_SAMPLERATE);
		double[] tone = ClassifySoundTest.tone(97.0*ClassifySound.RECORDER_SAMPLERATE/shift, 0.5);
		double[] f = new MFCCMatlab(Arrays.copyOfRange(tone, 1, tone.length)).getFeatSound();
		int N = ClassifySound.N;
		assertTrue(Math.abs(f[1])>1);
		for(int i=N;i<6*N;i++){
			assertEquals("feature "+i, 0, f[i], 1e-6);
		}
	}
	
}
