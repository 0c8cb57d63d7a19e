package com.ralderio;

/**
 * MFCC and time-domain features of a block of samples. The MFCC steps follow the usual Matlab
 * routine: pre-emphasis, Hamming-windowed frames, magnitude spectrum, triangular mel filters,
 * natural log, DCT-II and sine lifter. The settings come from ClassifySound.
 */
public class MFCCMatlab{
	private double[] featSound;
	
	/**
	 * Gives num_mfcc_feat blocks of N values: the mean and the standard deviation over the frames
	 * of the cepstra, of their deltas (c[t+1] - c[t-1])/2 and of their delta-deltas
	 * c[t+1] - 2*c[t] + c[t-1], these two taken at the inner frames. Then the zero-crossing rate,
	 * root-mean-square amplitude and peak absolute amplitude of all the samples.
	 */
	public MFCCMatlab(double[] samples){
		double[][] c = cepstra(samples);
		int n = ClassifySound.N;
		double[][] d = new double[c.length-2][n];
		double[][] dd = new double[c.length-2][n];
		for(int t=1;t<c.length-1;t++){
			for(int i=0;i<n;i++){
				d[t-1][i] = (c[t+1][i]-c[t-1][i])/2;
				dd[t-1][i] = c[t+1][i]-2*c[t][i]+c[t-1][i];
			}
		}
		featSound = new double[ClassifySound.numInput];
		double[][][] blocks = {c, d, dd};
		for(int b=0;b<blocks.length;b++){
			for(int i=0;i<n;i++){
				double mean = 0;
				for(double[] row : blocks[b]){
					mean += row[i]/blocks[b].length;
				}
				double squares = 0;
				for(double[] row : blocks[b]){
					squares += (row[i]-mean)*(row[i]-mean);
				}
				featSound[2*b*n+i] = mean;
				// As Matlab's std: normalised by the count less one.
				featSound[(2*b+1)*n+i] = Math.sqrt(squares/(blocks[b].length-1));
			}
		}
		int crossings = 0;
		double energy = 0;
		double peak = 0;
		for(int i=0;i<samples.length;i++){
			if(i>0 && (samples[i]>=0)!=(samples[i-1]>=0)){
				crossings++;
			}
			energy += samples[i]*samples[i];
			peak = Math.max(peak, Math.abs(samples[i]));
		}
		int f = ClassifySound.N*ClassifySound.num_mfcc_feat;
		featSound[f] = (double) crossings/(samples.length-1);
		featSound[f+1] = Math.sqrt(energy/samples.length);
		featSound[f+2] = peak;
	}
	
	/**
	 * One row of N liftered cepstral coefficients for each of the frames.
	 */
	private static double[][] cepstra(double[] samples){
		int fs = ClassifySound.RECORDER_SAMPLERATE;
		int frameLength = (int) Math.round(1e-3*ClassifySound.TW*fs);
		int frameShift = (int) Math.round(1e-3*ClassifySound.TS*fs);
		int nfft = 1;
		while(nfft<frameLength){
			nfft *= 2;
		}
		int K = nfft/2+1;
		double[] cos = new double[nfft];
		double[] sin = new double[nfft];
		for(int i=0;i<nfft;i++){
			cos[i] = Math.cos(2*Math.PI*i/nfft);
			sin[i] = Math.sin(2*Math.PI*i/nfft);
		}
		double[][] H = melFilters(K, fs);
		int M = ClassifySound.M;
		int N = ClassifySound.N;
		int L = ClassifySound.L;
		
		double[][] c = new double[ClassifySound.frames][N];
		double[] frame = new double[frameLength];
		for(int t=0;t<c.length;t++){
			for(int i=0;i<frameLength;i++){
				int s = t*frameShift+i;
				double emphasised = samples[s]-(s>0 ? ClassifySound.alpha*samples[s-1] : 0);
				frame[i] = emphasised*(0.54-0.46*Math.cos(2*Math.PI*i/(frameLength-1)));
			}
			// Direct DFT: k*i modulo nfft indexes the table of one period.
			double[] mag = new double[K];
			for(int k=0;k<K;k++){
				double re = 0;
				double im = 0;
				for(int i=0;i<frameLength;i++){
					int w = (k*i) & (nfft-1);
					re += frame[i]*cos[w];
					im -= frame[i]*sin[w];
				}
				mag[k] = Math.sqrt(re*re+im*im);
			}
			double[] logE = new double[M];
			for(int m=0;m<M;m++){
				double sum = 0;
				for(int k=0;k<K;k++){
					sum += H[m][k]*mag[k];
				}
				logE[m] = Math.log(sum);
			}
			for(int n=0;n<N;n++){
				double sum = 0;
				for(int m=0;m<M;m++){
					sum += logE[m]*Math.cos(Math.PI*n*(m+0.5)/M);
				}
				c[t][n] = Math.sqrt(2.0/M)*sum*(1+0.5*L*Math.sin(Math.PI*n/L));
			}
		}
		return c;
	}
	
	/**
	 * M triangular filters over the K bins from 0 to fs/2, their corners spaced evenly on the mel
	 * scale between range[0] and range[1] Hz.
	 */
	private static double[][] melFilters(int K, int fs){
		int M = ClassifySound.M;
		double low = mel(ClassifySound.range[0]);
		double high = mel(ClassifySound.range[1]);
		double[] corner = new double[M+2];
		for(int m=0;m<M+2;m++){
			corner[m] = 700*(Math.pow(10, (low+m*(high-low)/(M+1))/2595)-1);
		}
		double[][] H = new double[M][K];
		for(int m=0;m<M;m++){
			for(int k=0;k<K;k++){
				double f = k*(fs/2.0)/(K-1);
				if(f>=corner[m] && f<=corner[m+1]){
					H[m][k] = (f-corner[m])/(corner[m+1]-corner[m]);
				}else if(f>corner[m+1] && f<=corner[m+2]){
					H[m][k] = (corner[m+2]-f)/(corner[m+2]-corner[m+1]);
				}
			}
		}
		return H;
	}
	
	private static double mel(double hz){
		return 2595*Math.log10(1+hz/700);
	}
	
	public double[] getFeatSound(){
		return featSound;
	}

}
