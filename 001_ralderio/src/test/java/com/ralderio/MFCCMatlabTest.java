package com.ralderio;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class MFCCMatlabTest{
	
	@Test
	public void gainMovesOnlyTheC0OfEachFrame(){
		double[] quiet = ClassifySoundTest.tone(1000, 0.1);
		double[] loud = new double[quiet.length];
		for(int i=0;i<quiet.length;i++){
			loud[i] = 4*quiet[i];
		}
		double[] a = new MFCCMatlab(quiet).getFeatSound();
		double[] b = new MFCCMatlab(loud).getFeatSound();
		assertEquals(ClassifySound.numInput, a.length);
		int N = ClassifySound.N;
		int M = ClassifySound.M;
		for(int i=0;i<a.length;i++){
			// log(4*E) adds log 4 to every filter; the DCT-II sums it only into c0.
			double shift = i%N==0 && i<3*N ? Math.sqrt(2.0/M)*M*Math.log(4) : 0;
			assertEquals("feature "+i, shift, b[i]-a[i], 1e-9);
		}
	}
	
	@Test
	public void steadyToneHasDeltasNearZero(){
		// A whole number of cycles in each frame shift, and a zero crossing just before each frame,
		// so pre-emphasis leaves every frame the same.
		int shift = (int) Math.round(1e-3*ClassifySound.TS*ClassifySound.RECORDER_SAMPLERATE);
		double[] tone = ClassifySoundTest.tone(67.0*ClassifySound.RECORDER_SAMPLERATE/shift, 0.5);
		double[] f = new MFCCMatlab(Arrays.copyOfRange(tone, 1, tone.length)).getFeatSound();
		int N = ClassifySound.N;
		for(int i=0;i<N;i++){
			assertEquals(0, f[3*N+i], 1e-6);
			assertEquals(0, f[4*N+i], 1e-6);
		}
		assertTrue(Math.abs(f[N+1])>1);
	}
	
}
