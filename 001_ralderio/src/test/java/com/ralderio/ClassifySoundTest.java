/*
 * Tests ClassifySound from end to end. tone builds a sine of PROCESS_LENGTH+3 samples, toShort
 * scales it to 16-bit values, and assertProbabilities checks that a result has numOutput entries
 * summing to one. One test writes a CSV file into the working directory, captures standard output
 * while main runs, and compares the printed probabilities with getProb on the same sound. The
 * other test checks that two different tones move the first probability.
 */
package com.ralderio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ClassifySoundTest{
	
	static double[] tone(double hz, double amplitude){
		double[] s = new double[ClassifySound.PROCESS_LENGTH+3];
		for(int i=0;i<s.length;i++){
			s[i] = amplitude*Math.sin(2*Math.PI*hz*i/ClassifySound.RECORDER_SAMPLERATE);
		}
		return s;
	}
	
	static short[] toShort(double[] s){
		short[] out = new short[s.length];
		for(int i=0;i<s.length;i++){
			// The cast through long truncates toward zero, so 0.5 gives 16384; the cast to short
			// then keeps the low 16 bits.
			out[i] = (short) (long) (Math.pow(2, 15)*s[i]);
		}
		return out;
	}
	
	static void assertProbabilities(double[] prob){
		assertEquals(ClassifySound.numOutput, prob.length);
		assertEquals(1, Arrays.stream(prob).sum(), 1e-9);
	}
	
	@Test
	public void mainClassifiesOnlyTheFirstRowOfTheCsv() throws Exception{
		double[] sound = tone(440, 0.5);
		// Arrays.toString gives "[a, b, ...]"; dropping the brackets and spaces leaves one
		// comma-separated CSV row.
		String row = Arrays.toString(sound).replaceAll("[\\[\\] ]", "");
		File csv = new File("sDataPart1.csv");
		Files.writeString(csv.toPath(), row+"\nnot,a,number\n");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try{
			ClassifySound.main(new String[0]);
		}finally{
			System.setOut(out);
			csv.delete();
		}
		String[] lines = printed.toString().trim().split("\\R");
		assertEquals(ClassifySound.PROCESS_LENGTH+", "+sound.length, lines[0]);
		assertEquals("SDATA_LENGTH : "+ClassifySound.PROCESS_LENGTH, lines[1]);
		double[] prob = Arrays.stream(lines[2].split(", ")).mapToDouble(Double::parseDouble).toArray();
		assertProbabilities(prob);
		assertArrayEquals(ClassifySound.getProb(toShort(sound)), prob, 1e-12);
	}
	
	@Test
	public void getProbFollowsTheSound() throws Exception{
		double[] low = ClassifySound.getProb(toShort(tone(440, 0.5)));
		double[] high = ClassifySound.getProb(toShort(tone(3000, 0.1)));
		assertProbabilities(low);
		assertProbabilities(high);
		// The two tones differ in both pitch and level, and the first probability must move by
		// more than 0.01.
		assertTrue(Math.abs(low[0]-high[0])>0.01);
	}
	
}
