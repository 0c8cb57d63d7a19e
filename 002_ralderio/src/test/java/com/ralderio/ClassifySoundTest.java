/*
 * Tests ClassifySound and MainProcessing. tone builds a sine of PROCESS_LENGTH+1 samples, toShort
 * rounds it to 16-bit values, and assertProbabilities checks that a result has numOutput entries
 * summing to one. main must print a warning line followed by one probability per line. getProb and
 * getMFCC must give different results for a 440 Hz tone at 0.5 and a 2500 Hz tone at 0.1.
 */
package com.ralderio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class ClassifySoundTest{
	
	static double[] tone(double hz, double amplitude){
		double[] s = new double[ClassifySound.PROCESS_LENGTH+1];
		for(int i=0;i<s.length;i++){
			s[i] = amplitude*Math.sin(2*Math.PI*hz*i/ClassifySound.RECORDER_SAMPLERATE);
		}
		return s;
	}
	
	static short[] toShort(double[] s){
		short[] out = new short[s.length];
		for(int i=0;i<s.length;i++){
			// Rounds to the nearest step; for example, 0.5 becomes 16384.
			out[i] = (short) Math.round(Math.pow(2, 15)*s[i]);
		}
		return out;
	}
	
	static void assertProbabilities(double[] prob){
		assertEquals(ClassifySound.numOutput, prob.length);
		assertEquals(1, Arrays.stream(prob).sum(), 1e-9);
	}
	
	@Test
	public void mainPrintsTheProbabilitiesOfItsTestSound() throws Exception{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try{
			ClassifySound.main(new String[0]);
		}finally{
			System.setOut(out);
		}
		String[] lines = printed.toString().trim().split("\\R");
		// Every line after the warning is parsed as a single number, so main must print exactly
		// one probability per line.
		assertTrue(lines[0].startsWith("YOU ARE NOT SUPPOSED TO CALL THIS"));
		assertProbabilities(Arrays.stream(lines, 1, lines.length).mapToDouble(Double::parseDouble).toArray());
	}
	
	@Test
	public void getProbFollowsTheSound() throws Exception{
		double[] low = ClassifySound.getProb(toShort(tone(440, 0.5)));
		double[] high = ClassifySound.getProb(toShort(tone(2500, 0.1)));
		assertProbabilities(low);
		assertProbabilities(high);
		assertTrue(Math.abs(low[0]-high[0])>0.01);
	}
	
	@Test
	public void getMFCCGivesFiniteFeaturesThatFollowTheSound() throws Exception{
		double[] low = ClassifySound.getMFCC(toShort(tone(440, 0.5)));
		double[] high = ClassifySound.getMFCC(toShort(tone(2500, 0.1)));
		assertEquals(ClassifySound.numInput, low.length);
		// A log of an empty filter band or a zero spread would show up here as an infinite value
		// or NaN.
		assertTrue(Arrays.stream(low).allMatch(Double::isFinite));
		assertTrue(Arrays.stream(high).allMatch(Double::isFinite));
		// Only one differing feature is needed for this to pass.
		assertFalse(Arrays.equals(low, high));
	}
	
	@Test
	public void mainProcessingMainLoadsTheNetworkAndExtractsFeatures() throws Exception{
		// Passes as long as main returns without throwing.
		MainProcessing.main(new String[0]);
	}
	
}
