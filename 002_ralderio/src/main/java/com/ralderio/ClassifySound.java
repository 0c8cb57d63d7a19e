package com.ralderio;

import java.io.IOException;

public class ClassifySound {
	//CONSTANTS
	public static int TW = 128; //time window
	/**
	 * 0.75 of 128 gives a step of 96, so consecutive windows overlap by 32.
	 */
	public static int TS = (int)Math.floor(0.75*TW); //time step
	public static int frames = 8;
	public static double alpha = 0.97; //coefficient for pre-processing
	public static int[] range = {300, 3500}; //lower and upper limit for the Mel bandfilters
	public static int M = 26; //Number of Mel Filters
	public static int N = 13; //Mel Cepstral Coefficients to be used
	public static int L = 22; //Number to be used for Cepstral Lifting
	public static final int RECORDER_SAMPLERATE = 8000; //Sample Rate of audio
	/**
	 * With 8 frames this is (128 + 7*96 + 10) * 8000 / 1000 = 810 * 8 = 6480 samples, all in
	 * integer math.
	 */
	public static final int PROCESS_LENGTH = (int)Math.floor((TW + (frames-1)*TS + 10)*RECORDER_SAMPLERATE/1000); 
	//arithmetic to get how much audio sample is needed to get all frames
	
	public static int num_mfcc_feat = 6; //number of mfcc features
	public static int num_time_domain_feat = 3; //number of timeDomainFeatures
	
	
	//PARAMETERS for BPNN
	public static int numInput = N*num_mfcc_feat + num_time_domain_feat;
	/**
	 * numInput is 13*6 + 3 = 81, so integer division gives 81*3/4 = 60 first-layer nodes and 81/2
	 * = 40 second-layer nodes. The weight files must match these sizes.
	 */
	public static int numLayer1 = numInput*3/4;
	public static int numLayer2 = numInput/2;
	public static int numOutput = 4;
	
	//arrays to store the data
	private double[] sData;
	static double [] prob;
	
	public ClassifySound(double [] sound) {
		sData = sound;
	}

	public static void main(String[] args) throws IOException, InterruptedException{
		System.out.println("YOU ARE NOT SUPPOSED TO CALL THIS!!!!!! LOOK BELOW METHOD");
		short[] test_sound = new short[PROCESS_LENGTH];
		for (int i = 0; i < test_sound.length; i++){
			test_sound[i] = 1;
		}
		double[] prob = getProb(test_sound);
		for (int i = 0; i < prob.length; i++){
			System.out.println(prob[i]);
		}
	}
	
	/**
	 * sData needs at least PROCESS_LENGTH samples, and later ones are ignored. Each call reloads
	 * all network weights.
	 */
	public static double[] getProb(short[] sData) throws IOException, InterruptedException{
		MainProcessing mainProc = new MainProcessing (sData);
		
		return mainProc.getProb();
	}

	public static double[] getMFCC(short[] sData) throws IOException, InterruptedException{
		MainProcessing mainProc = new MainProcessing (sData);
		
		return mainProc.getFeatSound();
	}

}
