package com.ralderio;

/**
 * MFCC features of a block of samples, following the usual Matlab MFCC routine: pre-emphasis,
 * Hamming-windowed frames, magnitude spectrum, triangular mel filters, natural log, DCT-II and
 * sine lifter. The settings come from ClassifySound.
 */
public class MFCCMatlab{
	private double[] featSound;
	
	/**
	 * Gives the cepstra of frames 1, 2 and 3, then the delta (c3 - c1)/2 and the delta-delta
	 * c3 - 2*c2 + c1 of the middle frame, each a block of N values.
	 */
	public MFCCMatlab(double[] samples){
		double[][] c = cepstra(samples);
		int n = ClassifySound.N;
		featSound = new double[5*n];
		for(int i=0;i<n;i++){
			featSound[i] = c[0][i];
			featSound[n+i] = c[1][i];
			featSound[2*n+i] = c[2][i];
			featSound[3*n+i] = (c[2][i]-c[0][i])/2;
			featSound[4*n+i] = c[2][i]-2*c[1][i]+c[0][i];
		}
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
