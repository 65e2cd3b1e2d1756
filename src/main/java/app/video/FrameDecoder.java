/*
 * Decodes a block-based compressed video bitstream into planar pictures held in a Frame2. Bytes
 * handed to setInput are pulled through a 12-byte window by refill, peekBits and skipBits, and
 * every parser here reads through those three. parseFrameHeader and parseKeyFrameHeader consume
 * stream-level headers and decodeFrame a per-picture header, after which decodeImage walks the
 * macroblocks in raster order through decodeMacroblock. Each macroblock either rebuilds its blocks
 * from coefficients with DC and AC prediction (decodeBlock) or forms a motion-compensated
 * prediction from dec.yBuffer and adds a residual (decodeCoefs), both writing into dec.cBuffer,
 * which decodeImage then border-extends, optionally copies out and swaps with yBuffer. Parsing
 * state such as the quantizer, coding type and macroblock position lives in static fields, so it
 * is shared by every Frame2 passed in and carries over from one call to the next.
 */
package app.video;

/**
 * All members are static and take the decoder state as a Frame2 argument, so an instance of this
 * class holds no state of its own.
 */
public class FrameDecoder implements FrameSource {

	/**
	 * Number of valid bytes at the start of dec.state.data; refill reads bytes until
	 * dec.state.length reaches it and then either waits or pads with zeros.
	 */
	public static int streamLength;
	
	/**
	 * When true, refill blocks on the Frame2 monitor at the end of input instead of padding the
	 * window with zero bytes.
	 */
	public static boolean waitForInput = false;
	
	/**
	 * Handshake flag for that wait: refill sets it and notifies, then waits until another thread
	 * clears it and notifies again, after which the same byte slot is read again.
	 */
	public static boolean awaitingInput = false;
	
	/**
	 * Byte slot of the refill loop (0 to 7) that was waiting for input when awaitingInput was last
	 * set.
	 */
	private static int syncIndex;
	
	/**
	 * Stream-level header values written by parseFrameHeader; decodeFrame and the block decoders
	 * read them for every later picture until the next header replaces them.
	 */
	private static int videoObjectLayerId;
	private static int randomAccessibleVol;
	private static int videoObjectTypeIndication;
	private static int isObjectLayerIdentifier;
	private static int videoObjectLayerVerid;
	private static int videoObjectLayerPriority;
	private static int aspectRatioInfo;
	
	private static int volControlParameters;
	private static int chromaFormat;
	private static int lowDelay;
	private static int vbvParameters;
	private static int firstHalfBitRate;
	private static int latterHalfBitRate;
	private static int firstHalfVbvBufferSize;
	private static int latterHalfVbvBufferSize;
	private static int firstHalfVbvOccupancy;
	private static int latterHalfVbvOccupancy;
	
	private static int videoObjectLayerShape;
	/**
	 * decodeFrame derives the width of the per-picture time field from this value as
	 * ceil(log2(value)), with a minimum of 1.
	 */
	public static int vopTimeIncrementResolution;
	private static int fixedVopRate;
	private static int fixedVopTimeIncrement;
	public static int videoObjectLayerWidth;
	public static int videoObjectLayerHeight;
	private static int interlaced;
	private static int obmcDisable;
	private static int spriteEnable;
	private static int not8Bit;
	/**
	 * Bit count of the per-picture quantizer field read by decodeFrame; 5 when the header's
	 * not8Bit flag is clear.
	 */
	public static int quantPrecision;
	public static int bitsPerPixel;
	/**
	 * Chooses the inverse quantizer: 0 uses the 2q-plus-offset rule of dequantizeFrom and
	 * decodeCoefs, any other value the weight tables quantA and quantB.
	 */
	public static int quantType;
	
	private static int loadIntraQuantMat;
	private static int loadNonintraQuantMat;
	
	private static int quarterSample;
	public static int complexityEstimationDisable;
	
	private static int resyncMarkerDisable;
	
	private static int dataPartitioned;
	
	private static int newpredEnable;
	
	private static int scalability;
	
	private static int timeCode;
	
	private static int closedGov;
	
	private static int brokenLink;
	
	/**
	 * Picture type from decodeFrame: 0 reads no notCoded bit and no vector range and uses tableE
	 * in decodeSymbolA; 1 enables rounding control and the neighbour-predictor reset in predictDc.
	 */
	public static int vopCodingType;
	
	/**
	 * Counts the leading one bits of every picture header; nothing in this class resets it, so it
	 * keeps growing across pictures.
	 */
	private static int moduloTimeBase;
	private static int vopTimeIncrement;
	
	private static int vopCoded;
	
	private static int vopRoundingType;
	private static int vopHorizontalMcSpatialRef;
	private static int vopVerticalMcSpatialRef;
	private static int changeConvRatioDisable;
	
	private static int vopConstantAlpha;
	private static int vopConstantAlphaValue;
	
	private static int intraDcVlcThr;

	/**
	 * Quantizer for the current macroblock: read per picture by decodeFrame, changed by dquant and
	 * then clamped to 1..31, and saved per macroblock in dec.picture.mvCols.
	 */
	private static int currentQuant;
	private static int vopFcodeForward;
	private static int vopShapeCodingType;
	private static int notCoded;

	/**
	 * Per-macroblock decode results; blockMode and acPredFlag persist into the next macroblock,
	 * which matters when a macroblock is not coded and reuses blockMode.
	 */
	private static int mbInfo;
	private static int blockMode;
	private static int motionIndex;
	private static int acPredFlag;
	private static int modeDI;
	private static int dquant;
	private static int modeJI;
	
	/**
	 * This class only reads mbCount, as the number of counted macroblocks decodeImage decodes per
	 * picture.
	 */
	public static int mbCount;
	public static int mbWidth;
	public static int mbHeight;
	public static int frameNumber;
	
	/**
	 * Macroblock counter and raster position for decodeImage; decodeMacroblock advances mbCol and
	 * wraps to the next mbRow.
	 */
	private static int mbIndex;
	private static int mbCol;
	private static int mbRow;
	/**
	 * DC scaler set by computeDcScaler from currentQuant for the block about to be decoded, and
	 * used by predictDc.
	 */
	private static int deltaMI;
	
	/**
	 * Result of the last addScaledAcPrediction call: 1 when it already applied scaled AC
	 * prediction.
	 */
	private static int lastResult;
	
	/**
	 * Quantizer change for each 2-bit dquant code: codes 0 to 3 give -1, -2, +1 and +2.
	 */
	private static int[] qDeltaTable = {-1,-2,1,2};
	
	private static int[] bitOffsets = {0,8,16,24,32,40,48,56};
	
	/**
	 * Planar output written by outputFrame, either the caller's array or one allocated there, kept
	 * for getOutputBuffer.
	 */
	static byte[] outputBuffer;
	
	
	/**
	 * Scratch result of the last coefficient token: the decoders store in its x the flag that ends
	 * the coefficient loop, in y the amount added to the scan position and in z the signed level,
	 * and set all three to -1 when no table entry matched.
	 */
	private static ChannelTriple tokenState = new ChannelTriple();
	
	
	
	/**
	 * Points the bit reader at a new byte array: the read index, consumed-bit count and unread-bit
	 * count all restart at zero, so the first peek calls refill, which leaves 64 unread bits
	 * starting at window byte 4.
	 */
	public static final void setInput(Frame2 dec, byte[] data, int length) {
		DctBlock st = dec.state;
		DctBlock st2 = dec.state;
		dec.state.length = 0;
		st2.bitCount = 0;
		st.bitPosition = 0;
		
		dec.state.data = data;
		streamLength = length;
	}
	
	/**
	 * Slides the 12-byte window dec.state.iv: the last four bytes move to the front and eight
	 * fresh bytes fill slots 4 to 11, adding 64 unread bits. Slot i+8 is copied at step i (for i
	 * below 4) before step i+4 overwrites it, so the carried bytes are never lost.
	 */
	public static final void refill(Frame2 dec) throws InterruptedException {
		
		for (int i = 0; i < 8; i++) {
			
			if (i < 4) {
				dec.state.iv[i] = dec.state.iv[i+8];
			}
			
			if (dec.state.length < streamLength) {
				dec.state.iv[i+4] = dec.state.data[dec.state.length++];
			} else if (waitForInput) {
				
				// block until more input is supplied, then retry this byte
				synchronized (dec) {
					syncIndex = i;
					awaitingInput = true;
					dec.notify();
					
					while (awaitingInput) {
						dec.wait();
					}
					
					// Decrementing i rereads this byte; the copy at step i repeats as well, which
					// is harmless because slot i+8 is not overwritten until step i+4.
					i--;
				}
				
				
			} else {
				// Past the end with no waiting, zero bytes fill the window so reads at the tail of
				// the stream return zeros.
				dec.state.iv[i+4] = 0;
			}

		}
		dec.state.bitPosition += 64;
	}
	
	/**
	 * Returns the next n bits as an unsigned value without consuming them. bitPosition counts the
	 * unread bits at the end of the 96-bit window, so the next bit lies at window offset 96 minus
	 * bitPosition; a 32-bit word starting at that byte is built once and reused until the byte
	 * changes, and the shift 32 minus in-byte offset minus n right-aligns the wanted bits.
	 * Example: bitPosition 93 and n 5 give offset 3 and shift 24. The bits must fit in that word,
	 * so n plus the in-byte offset may not exceed 32.
	 */
	public static final int peekBits(Frame2 dec, int n) throws InterruptedException {
		
		// Too few unread bits: slide the window first so the returned value is complete.
		if (dec.state.bitPosition < n) {
			refill(dec);
		}
		
		
		int index;
		
		// cache the 32-bit word that holds the current bit position
		if ((index = (96 - dec.state.bitPosition) >> 3) != dec.halfWidth) {
			// dec.halfWidth keeps the byte index of the cached word and dec.paddedHeight the
			// big-endian word itself.
			dec.halfWidth = index;
			dec.paddedHeight = ((dec.state.iv[index++] & 0xFF) << 24) | ((dec.state.iv[index++] & 0xFF) << 16) | ((dec.state.iv[index++] & 0xFF) << 8) | ((dec.state.iv[index] & 0xFF));
		}
		
		return (dec.paddedHeight >> (((dec.state.bitPosition - 1) & 7) + 25 - n)) & dec.tables.bitMasks[n];
	}
	
	/**
	 * Consumes n bits: bitCount grows for the alignment test, while bitPosition shrinks and
	 * triggers a refill once it goes negative; with 5 bits left, skipping 9 gives -4, and the
	 * refill's +64 leaves 60 unread bits starting 4 bits into the new bytes.
	 */
	public static final void skipBits(Frame2 dec, final int n) throws InterruptedException {
		dec.state.bitCount += n;
		if ((dec.state.bitPosition -= n) < 0) {
			refill(dec);
		}
	}
	
	/**
	 * Peeks before skipping, so the value comes from the window before any refill the skip may
	 * cause.
	 */
	public static final int readBits(Frame2 dec, int n) throws InterruptedException {
		final int value = peekBits(dec, n);
		skipBits(dec, n);
		return value;
	}
	
	public static final int readBit(Frame2 dec) throws InterruptedException {
		return readBits(dec, 1);
	}
	
	/**
	 * Identical to peekBits; parseKeyFrameHeader calls it.
	 */
	public static final int peekBitsCopy(Frame2 dec, int n) throws InterruptedException {
		return peekBits(dec, n);
	}
	
	/**
	 * Moves to a byte boundary only when the next bit is 0; a next bit of 1 leaves the position
	 * untouched. With dec.picture.flagsN nonzero an aligned reader stays put, otherwise one bit
	 * and then up to seven more are skipped; with flagsN zero a 0 bit is always consumed, so an
	 * aligned reader at bitCount 16 moves a whole byte to 24, and one at 13 moves to 16.
	 */
	public static final void skipPadding(Frame2 dec) throws InterruptedException {
		
		if (0 == peekBits(dec, 1)) { // check for pad
			if (dec.picture.flagsN != 0) { 
				
				if (!isByteAligned(dec, 0)) {
					readBit(dec);
					
					while (!isByteAligned(dec, 0)) {
						skipBits(dec, 1);
					}
				
				}
				
			} else {
				readBit(dec);
				
				while (!isByteAligned(dec, 0)) {
					skipBits(dec, 1);
				}
			}
			
		}
		
	}
	
	/**
	 * True when bitCount plus n is a multiple of 8; bitCount counts every bit consumed since
	 * setInput, so alignment is relative to the start of the input array.
	 */
	public static final boolean isByteAligned(Frame2 dec, int n) {
		return (0 == ((dec.state.bitCount + n) & 7));
	}
	
	
	
	
	/**
	 * First pass of the integer 8x8 inverse transform, done in place on the row of eight values at
	 * offset with fixed-point multipliers. Outputs keep 3 extra fraction bits: the full path
	 * scales the DC term by 2^11 and drops 8 bits, and the shortcut produces the same DC << 3
	 * directly.
	 */
	private static void idctRow(Frame2 dec, short[] coefficients, int offset) {  
		  // The test below assigns x1 to x7 inside a bitwise OR, so all seven loads run in every
		  // case and the full path reuses them; only when all seven are zero does the row take the
		  // shortcut.
		  int x0, x1, x2, x3, x4, x5, x6, x7, x8;

		  /* shortcut */ 
		  if (((x1 = coefficients[4 + offset] << 11) | (x2 = coefficients[6 + offset]) | (x3 = coefficients[2 + offset])
		      | (x4 = coefficients[1 + offset]) | (x5 = coefficients[7 + offset]) | (x6 = coefficients[5 + offset])
		      | (x7 = coefficients[3 + offset])) == 0) {
		    
		    x0 = (coefficients[offset] << 3);  
		    coefficients[7 + offset] = (short)x0;  
		    coefficients[6 + offset] = (short)x0;  
		    coefficients[5 + offset] = (short)x0;  
		    coefficients[4 + offset] = (short)x0;  
		    coefficients[3 + offset] = (short)x0;
		    coefficients[2 + offset] = (short)x0;
		    coefficients[1 + offset] = (short)x0;
		    coefficients[0 + offset] = (short)x0;
		    return; 
		  }
		  
		  x0 = (coefficients[offset] << 11) + 128; /* for rounding */ 
		  /* first stage */ 
		  x8 = 565*(x4+x5); 
		  x4 = x8 + 2276*x4; 
		  x5 = x8 - 3406*x5; 
		  x8 = 2408*(x6+x7); 
		  x6 = x8 - 799*x6; 
		  x7 = x8 - 4017*x7; 
		  /* second stage */ 
		  x8 = x0+x1; 
		  x0 -= x1; 
		  x1 = 1108*(x3+x2); 
		  x2 = x1 - 3784*x2; 
		  x3 = x1 + 1568*x3; 
		  x1 = x4+x6; 
		  x4 -= x6; 
		  x6 = x5+x7; 
		  x5 -= x7; 
		  /* third stage */ 
		  x7 = x8+x3; 
		  x8 -= x3; 
		  x3 = x0+x2; 
		  x0 -= x2; 
		  x2 = (181*(x4+x5)+128) >> 8;
		  x4 = (181*(x4-x5)+128) >> 8;
		  /* fourth stage */ 
		  coefficients[0 + offset] = (short)((x7+x1) >> 8); 
		  coefficients[1 + offset] = (short)((x3+x2) >> 8); 
		  coefficients[2 + offset] = (short)((x0+x4) >> 8); 
		  coefficients[3 + offset] = (short)((x8+x6) >> 8); 
		  coefficients[4 + offset] = (short)((x8-x6) >> 8); 
		  coefficients[5 + offset] = (short)((x0-x4) >> 8); 
		  coefficients[6 + offset] = (short)((x3-x2) >> 8); 
		  coefficients[7 + offset] = (short)((x7-x1) >> 8); 
		}
	
	/**
	 * Second pass over the column at offset 0 to 7, stepping by 8: inputs are shifted up by 8 and
	 * outputs down by 14, a net division by 64 that removes the row pass's 3 bits and more. Every
	 * result goes through dec.picture.shortBuf at a bias of 384, so that table must cover 384 plus
	 * the most negative result up to 384 plus the largest. The DC shortcut computes (DC + 32) >>
	 * 6, the same as the full path because 8192 is 32 << 8.
	 */
	private static void idctCol(Frame2 dec, short[] coefficients, int offset) { 
		  int x0, x1, x2, x3, x4, x5, x6, x7, x8; 
		  
		  /* shortcut */ 
		  if (((x1 = coefficients[32 + offset] << 8) | (x2 = coefficients[48 + offset])
		      | (x3 = coefficients[16 + offset]) | (x4 = coefficients[8 + offset])
		      | (x5 = coefficients[56 + offset]) | (x6 = coefficients[40 + offset])
		      | (x7 = coefficients[24 + offset])) == 0) {
		    
		    short value = dec.picture.shortBuf[((coefficients[offset] + 32) >> 6) + 384];
		    coefficients[56 + offset] = value; 
		    coefficients[48 + offset] = value; 
		    coefficients[40 + offset] = value; 
		    coefficients[32 + offset] = value; 
		    coefficients[24 + offset] = value; 
		    coefficients[16 + offset] = value;
		    coefficients[8 + offset] = value;
		    coefficients[offset] = value;
		    
		    return; 
		  }
		  
		  x0 = (coefficients[offset] << 8) + 8192;  
		  /* first stage */ 
		  x8 = 565*(x4+x5) + 4; 
		  x4 = (x8+2276*x4) >> 3; 
		  x5 = (x8-3406*x5) >> 3; 
		  x8 = 2408*(x6+x7) + 4; 
		  x6 = (x8-799*x6) >> 3; 
		  x7 = (x8-4017*x7) >> 3; 
		  /* second stage */ 
		  x8 = x0+x1; 
		  x0 -= x1; 
		  x1 = 1108*(x3+x2) + 4; 
		  x2 = (x1-3784*x2) >> 3; 
		  x3 = (x1+1568*x3) >> 3; 
		  x1 = x4+x6; 
		  x4 -= x6; 
		  x6 = x5+x7; 
		  x5 -= x7; 
		  /* third stage */ 
		  x7 = x8+x3; 
		  x8 -= x3; 
		  x3 = x0+x2; 
		  x0 -= x2; 
		  x2 = (181*(x4+x5)+128) >> 8; 
		  x4 = (181*(x4-x5)+128) >> 8; 
		  /* fourth stage */ 
		  coefficients[ 0 + offset] = dec.picture.shortBuf[((x7+x1) >> 14)+384]; 
		  coefficients[ 8 + offset] = dec.picture.shortBuf[((x3+x2) >> 14)+384]; 
		  coefficients[16 + offset] = dec.picture.shortBuf[((x0+x4) >> 14)+384]; 
		  coefficients[24 + offset] = dec.picture.shortBuf[((x8+x6) >> 14)+384]; 
		  coefficients[32 + offset] = dec.picture.shortBuf[((x8-x6) >> 14)+384]; 
		  coefficients[40 + offset] = dec.picture.shortBuf[((x0-x4) >> 14)+384]; 
		  coefficients[48 + offset] = dec.picture.shortBuf[((x3-x2) >> 14)+384]; 
		  coefficients[56 + offset] = dec.picture.shortBuf[((x7-x1) >> 14)+384];  
		}
	
	/**
	 * Runs the row pass over all eight rows before any column pass; the order is fixed because
	 * idctCol assumes inputs already carry idctRow's scaling, and the result replaces the
	 * coefficients in place.
	 */
	public static final void inverseDct(Frame2 dec, short[] coefficients) {  
		  
		  for (int j = 0; j < 8; j++) {
		    idctRow(dec, coefficients, 8*j);  
		  }
		  for (int k = 0; k < 8; k++) {
		    idctCol(dec, coefficients, k);    
		  }
		}
	
	
	/**
	 * Adds an 8x8 residual from dec.state.coefficients (starting at coefficientBase) to the pixels
	 * already in dec.cBuffer at sourceBase, clamping each sum to 0..255; the last argument is the
	 * plane's row length. Subtracting 8 from it once lets the two steps at each row end advance
	 * sourceBase by exactly one row: 8 plus (row length minus 8).
	 */
	public static final void addResidual8x8(Frame2 dec, int coefficientBase, int sourceBase, int cIndexBase) { 
		  short result; 
		  
		  cIndexBase -= 8;
		  
		  for(int h=0; h<8; h++) {
		    for(int g=0; g<8; g++) {
		      // Pixels are unsigned, so & 0x00FF turns a stored byte of -56 into 200 before the
		      // residual is added.
		      result = (short)(dec.state.coefficients[coefficientBase + g] + (dec.cBuffer[sourceBase + g] & 0x00FF));
		      
		      if (result > 255) {
		        dec.cBuffer[sourceBase + g] = (byte)(0x00FF);
		      } else if (result < 0) {
		        dec.cBuffer[sourceBase + g] = (byte)(0x0000);
		      } else {
		        dec.cBuffer[sourceBase + g] = (byte)(result);
		      }
		    }
		    coefficientBase += 8; 
		    sourceBase += 8; 
		    sourceBase += cIndexBase;  
		  }
  	}
	
	/**
	 * Writes an 8x8 block of coefficients as pixels without adding any prediction, clamping values
	 * above 255 to 255 and negatives to 0, with the same row stepping as addResidual8x8.
	 */
	public static final void storeClamped8x8(Frame2 dec, int coefficientBase, int sourceBase, int cIndexBase) { 
		  cIndexBase -= 8;
		  
		  for (int i = 0; i < 8; i++) {
		    for (int j = 0; j < 8; j++) {
		      if (dec.state.coefficients[coefficientBase + j] > 255) {
		        dec.cBuffer[sourceBase + j] = (byte)(255); 
		      } else if (dec.state.coefficients[coefficientBase + j] < 0) { 
		        dec.cBuffer[sourceBase + j] = 0; 
		      } else {
		        dec.cBuffer[sourceBase + j] = (byte)(dec.state.coefficients[coefficientBase + j]);
		      }
		    }
		    coefficientBase += 8; 
		    sourceBase += 8; 
		    sourceBase += cIndexBase;
		  }
		}
	
	/**
	 * Parses a stream-level header when the next 27 bits equal 8 and returns 1; otherwise returns
	 * 0 without consuming anything. The process ends with status 101, 102 or 103 when the
	 * following 28-bit code is not 18, the shape field is 3 or the scalability flag is set. The
	 * values it stores shape how decodeFrame and the macroblock decoders read every later picture.
	 */
	public static final int parseFrameHeader(Frame2 dec) throws InterruptedException {
		
		if (peekBits(dec, 27) == 8) {
			
			// The matched 27 bits and the five after them make up one 32-bit word.
			readBits(dec, 27);
			readBits(dec, 5);
			
			if (readBits(dec, 28) != 18) {
				System.exit(101);
			}
			
			videoObjectLayerId = readBits(dec, 4);
			randomAccessibleVol = readBits(dec, 1);
			videoObjectTypeIndication = readBits(dec, 8);
			isObjectLayerIdentifier = readBits(dec, 1);
			
			if (isObjectLayerIdentifier != 0) {
				videoObjectLayerVerid = readBits(dec, 4);
				videoObjectLayerPriority = readBits(dec, 3);
			} else {
				videoObjectLayerVerid = 1;
				videoObjectLayerPriority = 1;
			}
			
			aspectRatioInfo = readBits(dec, 4);
			volControlParameters = readBits(dec, 1);
			
			if (volControlParameters != 0) {
				chromaFormat = readBits(dec, 2);
				lowDelay = readBits(dec, 1);
				vbvParameters = readBits(dec, 1);
				
				if (vbvParameters != 0) {
					firstHalfBitRate = readBits(dec, 15);
					readBit(dec);
					latterHalfBitRate = readBits(dec, 15);
					readBit(dec);
					firstHalfVbvBufferSize = readBits(dec, 15);
					readBit(dec);
					latterHalfVbvBufferSize = readBits(dec, 3);
					firstHalfVbvOccupancy = readBits(dec, 11);
					readBit(dec);
					latterHalfVbvOccupancy = readBits(dec, 15);
					readBit(dec);
				}
			}
			
			videoObjectLayerShape = readBits(dec, 2);
			readBit(dec);
			vopTimeIncrementResolution = readBits(dec, 16);
			readBit(dec);
			fixedVopRate = readBits(dec, 1);
			
			if (fixedVopRate != 0) {
				// Field width is ceil(log2(resolution)) with a floor of 1: a resolution of 30
				// gives log2 30 of about 4.91 and so 5 bits, while 0 and 1 both end up at 1.
				int bits = (int) Math.ceil(Math.log(vopTimeIncrementResolution) / Math.log(2.0));
				if (bits < 1) bits = 1;
				
				fixedVopTimeIncrement = readBits(dec, bits);
			}
			
			// Shape 2 skips everything below, leaving size, quantizer precision and quantizer type
			// at their previous values.
			if (videoObjectLayerShape != 2) {
				
				// Only shape 0 carries the picture size here; other shapes read it per picture in
				// decodeFrame.
				if (videoObjectLayerShape == 0) {
					readBit(dec);
					videoObjectLayerWidth = readBits(dec, 13);
					readBit(dec);
					videoObjectLayerHeight = readBits(dec, 13);
					readBit(dec);
				}
				
				interlaced = readBits(dec, 1);
				obmcDisable = readBits(dec, 1);
				
				// The sprite field is one bit wide when videoObjectLayerVerid is 1 and two bits
				// otherwise.
				if (videoObjectLayerVerid == 1) {
					spriteEnable = readBits(dec, 1);
				} else {
					spriteEnable = readBits(dec, 2);
				}
				
				not8Bit = readBits(dec, 1);
				
				if (not8Bit != 0) {
					quantPrecision = readBits(dec, 4);
					bitsPerPixel = readBits(dec, 4);
				} else {
					quantPrecision = 5;
					bitsPerPixel = 8;
				}
				
				if (videoObjectLayerShape == 3) {
					System.exit(102);
				}
				
				quantType = readBits(dec, 1);
				
				if (quantType != 0) {
					loadIntraQuantMat = readBits(dec, 1);
					
					int index = 0;
					
					// table values come in scan order; a zero ends the list and the last value repeats
					if (loadIntraQuantMat != 0) {
						int value;
						do {
							value = readBits(dec, 8);
							if (value != 0) {
								// Each value lands at the position the scan table names, so quantA
								// ends up in natural order, the order scaleBlock indexes it in.
								dec.tables.quantA[dec.tables.scan[index++]] = value;
							}
						} while ((index < 64) && (value != 0));
						
						// Example: values 8, 16 and then 0 set the first two scan positions and
						// copy 16 into the remaining 62.
						for (int i = index; i < 64; i++) {
							dec.tables.quantA[dec.tables.scan[i]] = dec.tables.quantA[dec.tables.scan[index - 1]];
						}
					}
					
					// Same layout for quantB, which decodeCoefs uses for predicted blocks.
					loadNonintraQuantMat = readBits(dec, 1);
					
					if (loadNonintraQuantMat != 0) {
						int tableIndex = 0;
						int value;
						do {
							value = readBits(dec, 8);
							if (value != 0) {
								dec.tables.quantB[dec.tables.scan[tableIndex++]] = value;
							}
						} while ((tableIndex < 64) && (value != 0));
						
						for (int i = tableIndex; i < 64; i++) {
							dec.tables.quantB[dec.tables.scan[i]] = dec.tables.quantB[dec.tables.scan[tableIndex - 1]];
						}
					}
				}
				
				if (videoObjectLayerVerid != 1) {
					quarterSample = readBits(dec, 1);
				} else {
					quarterSample = 0;
				}
				
				complexityEstimationDisable = readBits(dec, 1);
				resyncMarkerDisable = readBits(dec, 1);
				dataPartitioned = readBits(dec, 1);
				
				// With data partitioning one more bit is read and dropped; without it
				// resyncMarkerDisable is forced to 1 whatever was read above.
				if (dataPartitioned != 0) {
					readBits(dec, 1);
				} else {
					resyncMarkerDisable = 1;
				}
				
				newpredEnable = 0;
				scalability = readBits(dec, 1);
				
				if (scalability != 0) {
					System.exit(103);
				}
			}
			
			return 1;
		} 
		
		return 0;

 	}
	
	/**
	 * Consumes a 32-bit code equal to 435 and the 20 bits after it (18 for timeCode, one each for
	 * closedGov and brokenLink); any other code leaves the reader untouched.
	 */
	public static final void parseKeyFrameHeader(Frame2 dec) throws InterruptedException {
		
		if (peekBitsCopy(dec, 32) == 435) {
			
			readBits(dec, 32);
			timeCode = readBits(dec, 18);
			closedGov = readBits(dec, 1);
			brokenLink = readBits(dec, 1);
		} 
	}
	
	/**
	 * Parses one picture header after stepping over padding. Returns -1 without consuming when a
	 * stream header (27 bits equal to 8) or the 435 code comes next, leaving them for
	 * parseFrameHeader or parseKeyFrameHeader; returns 0 after consuming 32 bits that are not 438;
	 * returns 1 once the header is read, including for a picture marked not coded.
	 */
	public static final int decodeFrame(Frame2 dec)  throws InterruptedException {
		
		skipPadding(dec);
		
		if ((peekBits(dec, 27) == 8) || (peekBits(dec, 32) == 435)) {
			return -1;
		}
		
		if (readBits(dec, 32) != 438) {
			return 0;
		}
		
		vopCodingType = readBits(dec, 2);

		// The loop consumes up to and including the first 0 bit, adding one per leading 1.
		while (readBits(dec, 1) == 1) {
			moduloTimeBase++;
		}
		
		readBit(dec);
		
		
		
		// Same width rule as in parseFrameHeader, recomputed from the stored resolution for every
		// picture.
		int bits = (int) Math.ceil(Math.log(vopTimeIncrementResolution) / Math.log(2));
		if (bits < 1) bits = 1;
		
		vopTimeIncrement = readBits(dec, bits);
		
		readBit(dec);
		vopCoded = readBits(dec, 1);
		
		// An uncoded picture carries no further header fields; the method aligns and returns
		// before the quantizer is read.
		if (vopCoded == 0) {
			skipPadding(dec);
			return 1;
		}
		
		// Rounding control exists only for type 1 pictures; it selects the rounding variants in
		// predictMacroblockPartition, and 0 keeps the rounding-up interpolators.
		if ((videoObjectLayerShape != 2) && (vopCodingType == 1)) {
			vopRoundingType = readBits(dec, 1);
		} else {
			vopRoundingType = 0;
		}
		
		// Non-rectangular shapes carry size and position per picture, except that with
		// spriteEnable 1 type 0 pictures skip these four fields.
		if (videoObjectLayerShape != 0) {
			if ((spriteEnable != 1) || (vopCodingType != 0)) {
				videoObjectLayerWidth = readBits(dec, 13);
				readBit(dec);
				videoObjectLayerHeight = readBits(dec, 13);
				readBit(dec);
				vopHorizontalMcSpatialRef = readBits(dec, 13);
				readBit(dec);
				vopVerticalMcSpatialRef = readBits(dec, 13);
				readBit(dec);
			}
			
			
			changeConvRatioDisable = readBits(dec, 1);
			vopConstantAlpha = readBits(dec, 1);
			if (vopConstantAlpha != 0) {
				vopConstantAlphaValue = readBits(dec, 8);
			}

		}
		
		// A zero complexityEstimationDisable ends the process with status 108, and an interlaced
		// stream with status 109.
		if (complexityEstimationDisable == 0) System.exit(108);
		
		if (videoObjectLayerShape != 2) {
			intraDcVlcThr = readBits(dec, 3);
			
			if (interlaced != 0) {
				System.exit(109);
			}
		}
		
		if (videoObjectLayerShape != 2) {
			
			// Starting quantizer for the picture, quantPrecision bits wide (5 by default);
			// decodeMacroblock may change it per macroblock.
			currentQuant = readBits(dec, quantPrecision);
			
			if (vopCodingType != 0) {
				// Sets the vector range used by decodeMotionVector; type 0 pictures keep the
				// previous value.
				vopFcodeForward = readBits(dec, 3);
			}
			
			if ((scalability == 0) && (videoObjectLayerShape != 0) && (vopCodingType != 0)) {
				vopShapeCodingType = readBits(dec, 1);
			}
		}

		
		return 1;
	}
	
	/**
	 * Inverse-quantizes one level as magnitude times s plus offset with the sign restored, and 0
	 * stays 0. With s = 2q and offset q for odd q or q - 1 for even q, q 6 gives s 12 and offset
	 * 5, so -3 becomes -(36 + 5) = -41.
	 */
	public static final short dequantizeCoef(short value, int s, int offset) {
		
		if (value != 0) {
			if (value > 0) {
				value = (short)(s * value + offset);
			} else {
				// Works on the magnitude so the offset moves negative levels away from zero as
				// well.
				value = (short)((short)(s * (short)(value * -1) + offset) * -1);
			}
		}
		return value;
	}
	

	/**
	 * Applies dequantizeCoef to entries n to 63 with the current quantizer; decodeBlock passes n 1
	 * so the DC entry, already scaled in predictDc, is left as it is.
	 */
	public static final void dequantizeFrom(Frame2 dec, short[] block, int n) {
		
		
		int v1 = currentQuant;
		int s = v1 << 1;
		int offset = (((v1 & 1) == 0) ? v1 - 1 : v1);
		
		for (int i = n; i < 64; i++) {
			block[i] = dequantizeCoef(block[i], s, offset);
		}
	}
	
	/**
	 * Weight-table dequantization for the quantType 1 path of decodeBlock: each nonzero entry 1 to
	 * 63 becomes (c * 2 * q * quantA[i]) >> 4, with quantA in natural order and entry 0 left to
	 * predictDc. Example: c 3, q 4 and weight 16 give 384 >> 4 = 24.
	 */
	public static final void scaleBlock(Frame2 dec, short[] block) {
		
		for (int i = 1; i < 64; i++) {	
			
			if (block[i] != 0) {
				block[i] = (short)((block[i] * 2 * currentQuant * (dec.tables.quantA[i])) >> 4);
			}
		}
	}
	
	/**
	 * Decodes the macroblock at (mbRow, mbCol), writes its pixels into dec.cBuffer and advances
	 * the position; returns 0 only for the stuffing code so decodeImage does not count it, and 1
	 * otherwise. Coded data is a mode and pattern symbol, an optional quantizer change, motion
	 * vectors and per-block coefficients. Modes 3 and 4 rebuild all six blocks with decodeBlock
	 * and store them directly; other modes predict the whole macroblock from dec.yBuffer and add
	 * residuals only for blocks whose pattern bit is set.
	 */
	public static final int decodeMacroblock(Frame2 dec) throws InterruptedException {
		
		// Type 0 pictures have no notCoded bit; the stale value is then masked by the
		// vopCodingType test below.
		if (vopCodingType != 0) {
			notCoded = readBits(dec, 1);
		} 
		
		if ((notCoded != 0) && (vopCodingType != 0)) {
			
			// An uncoded macroblock gets zero vectors for all four blocks in both components and
			// mode -1, so neighbours predict from zero and resetNeighbourPredictors does not treat
			// it as mode 3 or 4. The prediction call uses the blockMode left from an earlier
			// macroblock, which only chooses between four 8x8 copies and one 16x16 copy, both with
			// zero vectors.
			dec.picture.mvData[0][0][mbRow + 1][mbCol + 1] = 0;
			dec.picture.mvData[0][1][mbRow + 1][mbCol + 1] = 0;
			dec.picture.mvData[0][2][mbRow + 1][mbCol + 1] = 0;
			dec.picture.mvData[0][3][mbRow + 1][mbCol + 1] = 0;
			dec.picture.mvData[1][0][mbRow + 1][mbCol + 1] = 0;
			dec.picture.mvData[1][1][mbRow + 1][mbCol + 1] = 0;
			dec.picture.mvData[1][2][mbRow + 1][mbCol + 1] = 0;
			dec.picture.mvData[1][3][mbRow + 1][mbCol + 1] = 0;
			dec.picture.mvRows[mbRow + 1][mbCol + 1] = -1;
			
			predictMacroblock(dec, mbCol, mbRow, blockMode);
		} else {
			
			// mbInfo holds the mode in bits 0 to 2 and two pattern bits in bits 4 and 5; the -1
			// returned for an invalid code yields mode 7.
			mbInfo = decodeSymbolA(dec);
			blockMode = (mbInfo & 0x07);
			motionIndex = (mbInfo >> 4) & 0x03;
			dec.picture.mvRows[mbRow + 1][mbCol + 1] = blockMode;
			
			
			// Modes 3 and 4 take the decodeBlock path; every other mode predicts and then adds
			// residuals.
			boolean copyBlock = (blockMode == 3) || (blockMode == 4);
			boolean fullinterpolation = !copyBlock;
			
			
			if (copyBlock) {
				acPredFlag = readBits(dec, 1);
			}
			
			
			// Stuffing (7) is no macroblock; an invalid code (-1) is counted as one.
			if (blockMode == 7) {
				return (mbInfo == 7) ? 0 : 1;
			}
			
			modeDI = decodeSymbolB(dec);
			
			// Six-bit coded pattern with block 0 at bit 5: decodeSymbolB supplies bits 2 to 5 for
			// the luma blocks and motionIndex bits 0 and 1 for the two chroma blocks. Example:
			// modeDI 15 and motionIndex 2 give 62, flagging blocks 0 to 4 but not block 5.
			modeJI = ((modeDI << 2) | motionIndex);
			
			if ((blockMode == 1) || (blockMode == 4)) {
				
				// Example: quantizer 31 with code 3 gives 33, which the clamp brings back to 31.
				dquant = readBits(dec, 2);
				currentQuant += qDeltaTable[dquant];
			
				if (currentQuant > 31) currentQuant = 31;
				else if (currentQuant < 1) currentQuant = 1;
			
				
				
			}
			
			// Modes 0 and 1 carry one vector for the whole macroblock and mode 2 one per luma
			// block; for modes 3 and 4 in type 1 pictures the vectors are zeroed so later medians
			// see zero, while type 0 pictures leave them as they were.
			if ((blockMode == 0) || (blockMode == 1)) {
				decodeMotionVector(dec, -1);
			} else if (blockMode == 2) {
				for (int i = 0; i < 4; i++) {
					decodeMotionVector(dec, i);
				}
			} else {
				if (vopCodingType == 1) {
					for (int i = 0; i < 4; i++) {
						dec.picture.mvData[0][i][mbRow + 1][mbCol + 1] = 0;
						dec.picture.mvData[1][i][mbRow + 1][mbCol + 1] = 0;
					}
				}
			}
		
			if (fullinterpolation) {
				
				predictMacroblock(dec, mbCol, mbRow, blockMode);
			
				for (int i = 0; i < 6; i++) {
				
                    // Blocks without their pattern bit keep the prediction unchanged.
                    int mask = (modeJI & (1 << (5 - i)));
				    if (mask != 0) {
					    decodeCoefs(dec, i, mask);
					    addResidualBlock(dec, i, mbCol, mbRow);
				    }
				}
			} else {
			
				// All six blocks are decoded even without a pattern bit, since each still carries
				// a DC value; the bit only gates the AC tokens.
				for (int i = 0; i < 6; i++) {
					decodeBlock(dec, i, (modeJI & (1 << (5 - i))));
					copyPredictionBlock(dec, i, mbCol, mbRow);
				}
			}
		}
		
		// The stored quantizer lets later macroblocks rescale AC prediction taken from this one in
		// addScaledAcPrediction.
		dec.picture.mvCols[mbRow + 1][mbCol + 1] = currentQuant;
		
		
	    // dec.picture.stride serves as the number of macroblocks per row: after the last column
	    // the position wraps to column 0 of the next row.
	    if (!(mbCol >= dec.picture.stride - 1)) {
	    	mbCol += 1;
	    } else {
		    mbRow += 1;
		    mbCol = 0;
	    }
		return 1;
	}
	
	/**
	 * Decodes one block of a mode 3 or 4 macroblock into dec.state.coefficients as pixel values:
	 * DC size and differential, DC prediction, AC tokens in the scan order picked by the
	 * prediction direction, AC prediction, dequantization and the inverse transform. The return
	 * value is always 1.
	 */
	public static final int decodeBlock(Frame2 dec, int blockIndex, int modeJI) throws InterruptedException {
		int value;
		int n;
		
		clearCoefficients(dec.state.coefficients);
		
		
		// Must run before predictDc, which scales with the deltaMI set here.
		computeDcScaler(dec, blockIndex);
		
		// Blocks 0 to 3 use the luma size code and blocks 4 and 5 the chroma one; the size n is
		// the bit count of the DC differential.
		if (blockIndex < 4) {
			n = decodeUnaryA(dec);
			
			if (n != 0) {
				value = readSignedBits(dec, n);
				
				
			} else {
				value = 0;
			}
			// Sizes above 8 are followed by one extra bit that is read and dropped.
			if (n > 8) {
				readBit(dec);
			}
			
			
		} else {
			n = decodeUnaryB(dec);
			
			if (n != 0) {
				value = readSignedBits(dec, n);
			} else {
				value = 0;
			}
			if (n > 8) {
				readBit(dec);
			}
		}
		
		
		dec.state.coefficients[0] = (short)value;
		
		// predictDc also sets sideFlag, which the scan choice below and both AC prediction calls
		// read.
		predictDc(dec, blockIndex, dec.state.coefficients[0]);
	
		
		if (modeJI != 0) {
			
			int[] scanBuffer;
			// With AC prediction on, prediction from above (sideFlag 1) uses scanV and from the
			// left scanH; without it the plain scan table is used.
			if (acPredFlag == 1) {
				
				if (dec.picture.stateTable.sideFlag == 1) {
					scanBuffer = dec.tables.scanV;
				} else {
					scanBuffer = dec.tables.scanH;
				}
				
			} else {
				scanBuffer = dec.tables.scan;
			}
			
			// Index 0 holds the DC, so AC tokens start at scan position 1; each token skips its
			// run, writes its level and moves one past it, until a token's end flag is nonzero.
			int coefIndex = 1;
			
			do {
				decodeCoefValueA(dec);
				coefIndex += tokenState.y;
				// A run that leaves the scan table ends decoding of this block.
				if ((coefIndex < 0) || (coefIndex >= scanBuffer.length)) {
					break;
				}
				dec.state.coefficients[scanBuffer[coefIndex]] = (short) tokenState.z;
				coefIndex++;
			} while (tokenState.x == 0);
			
		}
		
		// Scaled prediction is tried first and, when it does not apply (result 0), the unscaled
		// one is added; addAcPrediction adds nothing when acPredFlag is 0.
		lastResult = addScaledAcPrediction(dec, blockIndex, dec.state.coefficients);
		if (lastResult == 0) {
			addAcPrediction(dec, blockIndex, dec.state.coefficients);
		}
		// Predictors are saved after prediction but before dequantization, so neighbours predict
		// from quantized levels.
		saveAcPredictors(dec, blockIndex, dec.state.coefficients);
		// Both dequantizers start at entry 1, leaving the DC already scaled in predictDc.
		if (quantType == 0) {
			dequantizeFrom(dec, dec.state.coefficients, 1);
		} else {
			scaleBlock(dec, dec.state.coefficients);
		}
		inverseDct(dec, dec.state.coefficients); 
		
		return 1;
	}
	
	/**
	 * Decodes the residual tokens of one block of a predicted macroblock, inverse-quantizes each
	 * level as it is placed and transforms the block with IdctTransform.transform, ready for
	 * addResidualBlock. There is no separate DC, so scan positions start at 0; the return value is
	 * always 1.
	 */
	public static final int decodeCoefs(Frame2 dec, int blockIndex, int modeJI) throws InterruptedException {
		
		int coefBuffer;
		int index;
		
		clearCoefficients(dec.state.coefficients);
		
		if (quantType == 0) {
			
			// Same rule as dequantizeCoef: with q 7, s is 14 and offset 7, so a level of 2 becomes
			// 35 and -2 becomes -35.
			int v1 = currentQuant;
			int s = v1 << 1;
			int offset = (((v1 & 1) == 0) ? v1 - 1 : v1);
			
			int tableIndex = 0;
			do {
				
				decodeCoefValueB(dec);
				
				coefBuffer = tokenState.z;
				tableIndex += tokenState.y;
				if ((tableIndex < 0) || (tableIndex >= dec.tables.scan.length)) {
					break;
				}
				if (coefBuffer > 0) {
				dec.state.coefficients[dec.tables.scan[tableIndex]] = (short)(s * coefBuffer + offset);
				} else {
					dec.state.coefficients[dec.tables.scan[tableIndex]] = (short)(s * coefBuffer - offset);
				}

				
				tableIndex++;
			} while (tokenState.x == 0);
		} else {
			
			index = 0;
			int coefIndex = 0;
			
			do {
				decodeCoefValueB(dec);
				
				coefBuffer = tokenState.z;
				
				coefIndex += tokenState.y;
				if ((coefIndex < 0) || (coefIndex >= dec.tables.scan.length)) {
					break;
				}
				// The level becomes ((2c + sign) * q * quantB[pos]) >> 4 with sign 1 or -1, a zero
				// level counting as negative: c 1, q 4 and weight 16 give (3 * 64) >> 4 = 12.
				byte z;
				if (coefBuffer <= 0) {
					z = -1;
				} else {
					z = 1;
				}
				
				// saturated to -2048..2047
				int level = (((2 * coefBuffer) + z) * currentQuant * (dec.tables.quantB[dec.tables.scan[coefIndex]])) >> 4;
				dec.state.coefficients[dec.tables.scan[coefIndex]] = (short) ((level > 2047) ? 2047 : ((level < -2048) ? -2048 : level));

				// XOR of all stored values, whose low bit is the parity of their sum.
				index = index ^ dec.state.coefficients[dec.tables.scan[coefIndex]];
				
				coefIndex++;
			} while (tokenState.x == 0);
			
			// mismatch control on the last coefficient
			if ((index & 1) == 0) {
				// An even sum toggles the low bit of entry 63, so a block holding only a 12 gets
				// entry 63 set to 1.
				dec.state.coefficients[63] ^= 1;
			}
			
		}

		IdctTransform.transform(dec.state.coefficients);
		
		return 1;
	}
	
	/**
	 * Reads the macroblock mode symbol from a 9-bit peek. Nine bits equal to 1 are consumed and
	 * give the stuffing value 7; an invalid prefix (below 8 for type 0, zero otherwise) returns -1
	 * without consuming. A leading 1 is a one-bit code meaning 3 in type 0 pictures and 0 in
	 * others; other prefixes index tableE by the top six bits or tableG by all nine, skipping the
	 * entry's height bits and returning its width.
	 */
	private static int decodeSymbolA(Frame2 dec) throws InterruptedException {
		
		if (vopCodingType == 0) {
			int index = peekBits(dec, 9);
			
			if (index == 1) {
				skipBits(dec, 9);
				return 7;
			} 
			
			if (index < 8) {
				return -1;
			}
			
			index = (index >> 3);
			if (index >= 32) {
				skipBits(dec, 1);
				return 3;
			}
			
			skipBits(dec, dec.tables.tableE[index].height);
			return dec.tables.tableE[index].width;
		}
		
		int index = peekBits(dec, 9);
		
		if (index == 1) {
			skipBits(dec, 9);
			return 7;
		}
		
		if (index == 0) {
			return -1;
		}
		
		if (index >= 256) {
			skipBits(dec, 1);
			return 0;
		}
		
		skipBits(dec, dec.tables.tableG[index].height);
		return dec.tables.tableG[index].width;
	}
	
	/**
	 * Reads the four luma pattern bits from a 6-bit peek: prefixes below 2 return -1 without
	 * consuming, a leading 11 gives 15 in two bits, and others come from tableH. For modes other
	 * than 3 and 4 the value is inverted as 15 minus the value, so a decoded 15 there means no
	 * luma block is coded.
	 */
	private static int decodeSymbolB(Frame2 dec) throws InterruptedException {
		
		int index = peekBits(dec, 6);
		if (index < 2) {
			return -1;
		}
		
		int result;
		
		if (index >= 48) {
			skipBits(dec, 2);
			result = 15;
		} else {
			skipBits(dec, dec.tables.tableH[index].height);
			result = dec.tables.tableH[index].width;
		}
		
		if ((blockMode != 3) && (blockMode != 4)) {
			result = 15 - result;
		}
		
		return result;
		
	}
	
	/**
	 * Decodes one vector, adds the median prediction and stores it for block mvIndex, or for all
	 * four blocks when mvIndex is -1. With f = vopFcodeForward the scale is 2^(f-1), and each
	 * component is kept in [-32 * scale, 32 * scale - 1] by wrapping by 64 * scale; components are
	 * in half samples as predictMacroblockPartition reads them.
	 */
	private static int decodeMotionVector(Frame2 dec, int mvIndex) throws InterruptedException {
		
		int v1 = 1 << (vopFcodeForward - 1);
		int range0 = (v1 << 5) - 1;
		int range1 = -(v1 << 5);
		int range2 = (v1 << 6);
		
		int code0 = decodeMvComponent(dec);
		int int0;
		
		// Example with f 2 (scale 2): code -3 and residual 1 give (2 * 2) + 1 + 1 = 6, negated to
		// -6; with f 1 the code is used as it is.
		if ((v1 == 1) || (code0 == 0)) {
			int0 = code0;
		} else {
			int residual0 = readBits(dec, vopFcodeForward - 1);

			int0 = ((Math.abs(code0) - 1) * v1) + residual0 + 1;
			if (code0 < 0) {
				int0 = -int0;
			}
		}
		
		int code1 = decodeMvComponent(dec);
		int int1;
		
		if ((v1 == 1) || (code1 == 0)) {
			int1 = code1;
		} else {
			int residual1 = readBits(dec, vopFcodeForward - 1);

			int1 = ((Math.abs(code1) - 1) * v1) + residual1 + 1;
			if (code1 < 0) {
				int1 = -int1;
			}
		}
		
		int int2;
		int int3;
		
		// A single vector for the whole macroblock is predicted like block 0.
		if (mvIndex == -1) {
			int2 = medianPredict(dec, 0, 0);
			int3 = medianPredict(dec, 0, 1);
		} else {
			int2 = medianPredict(dec, mvIndex, 0);
			int3 = medianPredict(dec, mvIndex, 1);
		}
		
		// wrap the predicted vector into the allowed range
		int2 += int0;
		// Example with f 1: the range is -32..31, so prediction 30 plus difference 5 = 35 wraps to
		// 35 - 64 = -29.
		if (int2 < range1) int2 += range2;
		if (int2 > range0) int2 -= range2;

		int3 += int1;
		if (int3 < range1) int3 += range2;
		if (int3 > range0) int3 -= range2;


		if (mvIndex == -1) {

			for (int i = 0; i < 4; i++) {
				dec.picture.mvData[0][i][mbRow + 1][mbCol + 1] = int2;
				dec.picture.mvData[1][i][mbRow + 1][mbCol + 1] = int3;
			}
		} else {

			dec.picture.mvData[0][mvIndex][mbRow + 1][mbCol + 1] = int2;
			dec.picture.mvData[1][mvIndex][mbRow + 1][mbCol + 1] = int3;
		}

		return 1;
	}
	
	/**
	 * Reads one variable-length vector difference: a leading 1 means 0; otherwise a 12-bit peek
	 * selects tableK (index 0 to 13) from 512 up, tableL (0 to 95) from 128 up and tableM (index
	 * minus 4) below that, consuming the entry's height bits and returning its width.
	 */
	private static int decodeMvComponent(Frame2 dec) throws InterruptedException {
		
		if (readBits(dec, 1) != 0) {
			return 0;
		} 
		int index = peekBits(dec, 12);
		
		if (index >= 512) {
			index = (index >> 8) - 2;
			skipBits(dec, dec.tables.tableK[index].height);
			return dec.tables.tableK[index].width;
		}
		
		if (index >= 128) {
			index = (index >> 2) - 32;
			skipBits(dec, dec.tables.tableL[index].height);
			return dec.tables.tableL[index].width;
		}
		
		index -= 4;
		if (index < 0) System.exit(0);
		
		skipBits(dec, dec.tables.tableM[index].height);
		return dec.tables.tableM[index].width;
	}
	
	/**
	 * Reads the luma DC size code. Codes of k - 1 zeros and a one, for k from 11 down to 4, return
	 * k + 1; the short codes 001, 010, 011, 10 and 11 give 4, 3, 0, 2 and 1, and three leading
	 * zeros with no longer match return 0 without consuming bits.
	 */
	private static int decodeUnaryA(Frame2 dec) throws InterruptedException {
		
		if (peekBits(dec, 11) == 1) {
			skipBits(dec, 11);
			return 12;
		}
		if (peekBits(dec, 10) == 1) {
			skipBits(dec, 10);
			return 11;
		}
		if (peekBits(dec, 9) == 1) {
			skipBits(dec, 9);
			return 10;
		}
		if (peekBits(dec, 8) == 1) {
			skipBits(dec, 8);
			return 9;
		}
		if (peekBits(dec, 7) == 1) {
			skipBits(dec, 7);
			return 8;
		}
		if (peekBits(dec, 6) == 1) {
			skipBits(dec, 6);
			return 7;
		}
		if (peekBits(dec, 5) == 1) {
			skipBits(dec, 5);
			return 6;
		}
		if (peekBits(dec, 4) == 1) {
			skipBits(dec, 4);
			return 5;
		}
		
		int index = peekBits(dec, 3);
		
		if (index == 1) {
			skipBits(dec, 3);
			return 4;
		}
		if (index == 2) {
			skipBits(dec, 3);
			return 3;
		}
		if (index == 3) {
			skipBits(dec, 3);
			return 0;
		}
		
		index = peekBits(dec, 2);
		
		if (index == 2) {
			skipBits(dec, 2);
			return 2;
		}
		if (index == 3) {
			skipBits(dec, 2);
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Reads the chroma DC size code: k - 1 zeros and a one give k for k from 12 down to 3;
	 * otherwise two bits v give 3 - v, so 11 means 0, 10 means 1 and 01 means 2.
	 */
	private static int decodeUnaryB(Frame2 dec) throws InterruptedException {

		if (peekBits(dec, 12) == 1) {
			skipBits(dec, 12);
			return 12;
		}
		if (peekBits(dec, 11) == 1) {
			skipBits(dec, 11);
			return 11;
		}
		if (peekBits(dec, 10) == 1) {
			skipBits(dec, 10);
			return 10;
		}
		if (peekBits(dec, 9) == 1) {
			skipBits(dec, 9);
			return 9;
		}
		if (peekBits(dec, 8) == 1) {
			skipBits(dec, 8);
			return 8;
		}
		if (peekBits(dec, 7) == 1) {
			skipBits(dec, 7);
			return 7;
		}
		if (peekBits(dec, 6) == 1) {
			skipBits(dec, 6);
			return 6;
		}
		if (peekBits(dec, 5) == 1) {
			skipBits(dec, 5);
			return 5;
		}
		if (peekBits(dec, 4) == 1) {
			skipBits(dec, 4);
			return 4;
		}
		if (peekBits(dec, 3) == 1) {
			skipBits(dec, 3);
			return 3;
		}

		return 3 - readBits(dec, 2);
	}
	
	/**
	 * Reads n bits (n at least 1) where a leading 0 marks a negative value given by the ones'
	 * complement: for n 3, 010 gives -(2 XOR 7) = -5 and 101 gives 5.
	 */
	private static int readSignedBits(Frame2 dec, int n) throws InterruptedException {
		
		int value = readBits(dec, n);
		
		if ((value >> (n - 1)) == 0) {
			return -1 * (value ^ (((int)Math.pow(2, n)) - 1));
		} else {
			return value;
		}
	}
	
	/**
	 * Sets deltaMI from currentQuant: luma uses 8 for q 1 to 4, 2q for 5 to 8, q + 8 for 9 to 24
	 * and 2q - 16 above; chroma uses 8 for 1 to 4, (q + 13) / 2 for 5 to 24 and q - 6 above.
	 * Example: q 10 gives 18 for luma and 11 for chroma.
	 */
	private static final void computeDcScaler(Frame2 dec, int blockIndex) {
		
		boolean isChroma = (blockIndex >= 4);
		int v1 = currentQuant;
		
		if (!isChroma) {
			if ((v1 > 0) && (v1 < 5)) {
				deltaMI= 8;
			}
			else if ((v1 > 4) && (v1 < 9)) {
				deltaMI= 2 * v1;
			}
			else if ((v1 > 8) && (v1 < 25)) {
				deltaMI= 8 + v1;
			}
			else {
				deltaMI= (2 * v1) - 16;
			}
		}
		else {
			if ((v1 > 0) && (v1 < 5)) {
				deltaMI= 8;
			}
			else if ((v1 > 4) && (v1 < 25)) {
				deltaMI= (13 + v1) / 2;
			}
			else {
				deltaMI= v1 - 6;
			}
		}
	}
	
	/**
	 * Zeroes every entry so the token loops only need to write nonzero positions.
	 */
	private static void clearCoefficients(short[] coefficients) {
		for (int i = 0; i < coefficients.length; i++) {
			coefficients[i] = 0;
		}
	}
	
	/**
	 * Decodes every macroblock of the current picture, extends the plane borders, optionally
	 * copies the visible picture into buffer, then swaps cBuffer and yBuffer so the new picture
	 * becomes the reference the motion-compensation copies read.
	 */
	public static final void decodeImage(Frame2 dec, boolean continueRendering, byte[] buffer) throws InterruptedException {
		
		
		mbRow = 0;
		mbCol = 0;
		mbIndex = 0;
		
		do {
			
			// Stuffing returns 0, so it does not count toward mbCount.
			mbIndex += decodeMacroblock(dec);
		} while (mbIndex < mbCount);

		// Borders are filled before the swap because extendBorders writes dec.cBuffer; luma gets
		// 32 samples of border and each chroma plane 16.
		extendBorders(dec, dec.rowStrides[0], dec.picture.flagsH, dec.picture.flagsK, 32);
		extendBorders(dec, dec.rowStrides[1], dec.picture.flagsL, dec.picture.flagsM, 16);
		extendBorders(dec, dec.rowStrides[2], dec.picture.flagsL, dec.picture.flagsM, 16);
		
		// With continueRendering false the picture is still decoded and becomes the reference, but
		// nothing is copied out.
		if (continueRendering) {
			
			outputFrame(dec, dec.rowStrides, dec.picture.flagsH, dec.picture.height, buffer);
		}
		
		
		byte[] swap = dec.cBuffer;
		dec.cBuffer = dec.yBuffer;
		dec.yBuffer = swap;

	}
	
	/**
	 * Stores decoded block blockIndex into its place in cBuffer. Luma blocks start 16 * mbRow rows
	 * down, plus 8 for blocks 2 and 3, and 16 * mbCol across, plus 8 for blocks 1 and 3, with row
	 * length dec.picture.flagsH; chroma blocks start at 8 * mbRow and 8 * mbCol with row length
	 * flagsL. Example: block 3 at mbRow 1, mbCol 2 starts 24 rows and 40 columns into the luma
	 * plane.
	 */
	public static final void copyPredictionBlock(Frame2 dec, int blockIndex, int mbCol, int mbRow) {
		
		int sourceBase;
		int cIndexBase;
		int index;
		
		sourceBase = 0;
		
		// Block 4 maps to plane 1 and block 5 to plane 2; luma blocks use plane 0.
		index = (blockIndex >= 4) ? (blockIndex & 0x01) + 1 : 0;
		
		if (index == 0) {
			cIndexBase = dec.rowStrides[0] + (dec.picture.flagsH * ((mbRow << 4) + ((blockIndex & 0x02) << 2))) + (mbCol << 4) + ((blockIndex & 0x01) << 3); 
			index = dec.picture.flagsH;
		} else {
			cIndexBase = dec.rowStrides[index] + (dec.picture.flagsL * (mbRow << 3)) + (mbCol << 3);
			index = dec.picture.flagsL;
		}
		
		storeClamped8x8(dec, sourceBase, cIndexBase, index);
	}

	/**
	 * Same placement as copyPredictionBlock, but adds the block to the prediction already in
	 * cBuffer instead of overwriting it.
	 */
	public static final void addResidualBlock(Frame2 dec, int blockIndex, int mbCol, int mbRow) {
		int sourceBase;
		int cIndexBase;
		int index;
		
		sourceBase = 0;
		
		index = (blockIndex >= 4) ? (blockIndex & 0x01) + 1 : 0;
    	
		if (index == 0) {
			cIndexBase = dec.rowStrides[0] + (dec.picture.flagsH * ((mbRow << 4) + ((blockIndex & 0x02) << 2))) + (mbCol << 4) + ((blockIndex & 0x01) << 3); 
			index = dec.picture.flagsH;
		} else {
			cIndexBase = dec.rowStrides[index] + (dec.picture.flagsL * (mbRow << 3)) + (mbCol << 3);
			index = dec.picture.flagsL;
		}
	
		addResidual8x8(dec, sourceBase, cIndexBase, index);
	}
	
	/**
	 * Predicts component mvIndex (0 or 1) of luma block blockIndex as the median of three
	 * neighbours: for block 0 the left macroblock's block 1 and block 2 of the above and
	 * above-right macroblocks; for block 1 its own block 0, the above block 3 and the above-right
	 * block 2; for blocks 2 and 3 a left candidate plus the current macroblock's blocks 0 and 1.
	 * The vector arrays are offset by one row and column, so row 0, column 0 and one column past
	 * the right edge act as padding.
	 */
	public static final int medianPredict(Frame2 dec, int blockIndex, int mvIndex) {
		
		int va1;
		int va2;
		int va3;
		
		int vb1;
		int vb2;
		int vb3;
		
		int vc1;
		int vc2;
		int vc3;

		int column = mbCol;
		int row = mbRow;
		
		// On the first row the above candidates do not exist: block 1 takes block 0, block 0 takes
		// the left macroblock's block 1, or 0 at the first column; blocks 2 and 3 use the general
		// case since their candidates lie in the current row.
		if (row == 0) {
			if (blockIndex == 1) {
				return dec.picture.mvData[mvIndex][0][1][column + 1];
			}
			if ((column == 0) && (blockIndex == 0)) {
				return 0;
			}
			if (blockIndex == 0) {
				return dec.picture.mvData[mvIndex][1][1][column];
			}
		}
		
		column++;
		row++;
		
		switch (blockIndex) {
		case 0:
			va1 = 1;
			va2 = row;
			va3 = column - 1;
			vb1 = 2;
			vb2 = row - 1;
			vb3 = column;
			vc1 = 2;
			vc2 = row - 1;
			vc3 = column + 1;
			break;
		
		case 1:
			va1 = 0;
			va2 = row;
			va3 = column;
			vb1 = 3;
			vb2 = row - 1;
			vb3 = column;
			vc1 = 2;
			vc2 = row - 1;
			vc3 = column + 1;
			break;
			
		case 2:
			va1 = 3;
			va2 = row;
			va3 = column - 1;
			vb1 = 0;
			vb2 = row;
			vb3 = column;
			vc1 = 1;
			vc2 = row;
			vc3 = column;
			break;
		
		default:
			va1 = 2;
			va2 = row;
			va3 = column;
			vb1 = 0;
			vb2 = row;
			vb3 = column;
			vc1 = 1;
			vc2 = row;
			vc3 = column;
			break;
		}
		
		int va = dec.picture.mvData[mvIndex][va1][va2][va3];
		int vb = dec.picture.mvData[mvIndex][vb1][vb2][vb3];
		int vc = dec.picture.mvData[mvIndex][vc1][vc2][vc3];
		
		// median of the three candidates
		int maxAB = (va < vb) ? vb : va;
		int maxBC = (vb < vc) ? vc : vb;
		int maxAC = (va < vc) ? vc : va;
		int minOfMax = (maxBC > maxAC) ? maxAC : maxBC;
		
		// Example: 3, 7 and 5 give pairwise maxima 7, 7 and 5; the smaller of the last two is 5,
		// and min(7, 5) = 5.
		return (maxAB > minOfMax) ? minOfMax : maxAB;
	}
	
	// replicates the picture edges into the surrounding border
	private static void extendBorders(Frame2 dec, int data, int width, int height, int edge) {
		
		// data is the offset of the first visible sample, width the full row length and height the
		// full row count, both including edge samples on each side, so w and h are the visible
		// size: a row of 800 with edge 32 leaves 736.
		int w = width - (edge + edge);
		int h = height - (edge + edge);
		
		int index = data;
		
		// Left and right borders of each visible row take that row's first and last sample.
		for (int i = 0; i < h; i++) {
			
			byte byte1 = dec.cBuffer[index];
			byte byte2 = dec.cBuffer[index + w - 1];
			for (int j = 0; j < edge; j++) {
				dec.cBuffer[index - edge + j] = byte1;
				dec.cBuffer[index + w + j] = byte2;
			}
			index += width;
		}
		
		// The first visible row is copied into each edge row above and the last into each edge row
		// below, only over the w visible columns, since the corners are filled next.
		int i = data;
		int j = data - (edge * width);
		
		int k = data + (width * (h - 1));
		int l = data + (width * h);
		for (int i1 = 0; i1 < edge; i1++) {
			System.arraycopy(dec.cBuffer, i, dec.cBuffer, j, w);
			System.arraycopy(dec.cBuffer, k, dec.cBuffer, l, w);
			j += width;
			l += width;
		}
		
		// The four corner squares take the four corner samples of the visible picture.
		i = (data - edge) - (edge * width);
		j = (i + edge) + w;
		
		k = (data + (width * h)) - edge;
		l = (k + edge) + w;
		
		byte byte3 = dec.cBuffer[data];
		byte byte4 = dec.cBuffer[(data + w) - 1];
		byte byte5 = dec.cBuffer[data + (width * (h - 1))];
		byte byte6 = dec.cBuffer[(data + (width * (h - 1))) + (w - 1)];
		
		
		for (int i1 = 0; i1 < edge; i1++) {
			for (int j1 = 0; j1 < edge; j1++) {
				dec.cBuffer[i + j1] = byte3;
				dec.cBuffer[j + j1] = byte4;
				dec.cBuffer[k + j1] = byte5;
				dec.cBuffer[l + j1] = byte6;
			}
			i += width;
			j += width;
			k += width;
			l += width;
		}

	}
	
	/**
	 * Divides with rounding half away from zero: half the divisor is added for positive dividends
	 * and subtracted for zero or negative ones before Java's truncating division, so 7 / 2 gives 4
	 * and -7 / 2 gives -4.
	 */
	private static int roundDiv(int dividend, int divisor) {
		
		if (dividend <= 0) {
			dividend += -(divisor >> 1);
		} else {
			dividend += (divisor >> 1);
		}
		
		return (dividend / divisor);
	}
	
	/**
	 * True when the stored mode of the macroblock at (row, col) is 3 or 4; row and col may be -1
	 * because the mode table has a padding row and column.
	 */
	private static boolean isSkipped(Frame2 dec, int row, int col) {

		return ((dec.picture.mvRows[row + 1][col + 1] == 3) || (dec.picture.mvRows[row + 1][col + 1] == 4));
	}
	
	/**
	 * Returns decodedValue * predictedValue / quantizer rounded by roundDiv, or 0 for a zero
	 * value; addScaledAcPrediction passes the neighbour's quantizer and the current one, so a
	 * coefficient of 5 from a neighbour at quantizer 8 becomes 10 at quantizer 4.
	 */
	private static int scaleMv(int predictedValue, int quantizer, int decodedValue) {
		
		if (decodedValue == 0) {
			return 0;
		}
		return roundDiv(decodedValue*predictedValue, quantizer);
	}
	
	/**
	 * Turns the DC differential into this block's scaled DC and records it for later neighbours.
	 * Left, above and above-left DC values sit at [row+1][column], [row][column+1] and
	 * [row][column] of a table padded by one; when above-left is closer to left than to above, the
	 * above value predicts and sideFlag becomes 1, otherwise the left one does with sideFlag 0.
	 * Example: above-left 1024, left 1024, above 800 and scaler 8 pick 800, so a differential of 3
	 * becomes (3 + 100) * 8 = 824.
	 */
	public static final void predictDc(Frame2 dec, int blockIndex, short dc) {
		int column;
		int row;
		
		// In type 1 pictures, neighbours outside modes 3 and 4 are reset first so they predict
		// with default values.
		if (vopCodingType == 1) {
			 resetNeighbourPredictors(dec);
		}

		if (blockIndex < 4) {
			// Luma blocks use a grid at twice the macroblock resolution: block 3 of macroblock row
			// 1, column 2 sits at row 3, column 5.
			column = ((mbCol << 1) + (blockIndex & 0x01));
			row = (((mbRow << 1) + ((blockIndex & 0x02) >> 1)));
			
			int vb = Math.abs(dec.picture.stateTable.width[row][column] - dec.picture.stateTable.width[row + 1][column]);
			int vc = Math.abs(dec.picture.stateTable.width[row][column] - dec.picture.stateTable.width[row][column + 1]);
			
			int vt;
			
			if (vb < vc) {
				dec.picture.stateTable.sideFlag = 1;
				vt = dec.picture.stateTable.width[row][column + 1];
			} else {
				dec.picture.stateTable.sideFlag = 0;
				vt = dec.picture.stateTable.width[row + 1][column];
			}
			
			dc = (short)(dc + roundDiv(vt, deltaMI));
			dc = (short)(dc * deltaMI);
		
			dec.picture.stateTable.width[row + 1][column + 1] = dc;
		} else {
			// Chroma uses one entry per macroblock, in frame[0] for block 4 and frame[1] for block
			// 5.
			column = (mbCol);
		    row = (mbRow);
		    
		    int blockType = blockIndex - 4;
		    
		    int vb = Math.abs(dec.picture.stateTable.frame[blockType][row][column] 
		                          - dec.picture.stateTable.frame[blockType][row + 1][column]);
		    int vc = Math.abs(dec.picture.stateTable.frame[blockType][row][column] 
		                          -  dec.picture.stateTable.frame[blockType][row][column + 1]);
		    
		    int vt;
		    
		    if (vb < vc) {
		    	dec.picture.stateTable.sideFlag = 1;
		    	vt = dec.picture.stateTable.frame[blockType][row][column + 1];
		    } else {
		    	dec.picture.stateTable.sideFlag = 0;
		    	vt = dec.picture.stateTable.frame[blockType][row + 1][column];
		    }
		    
		    dc = (short)(dc + roundDiv(vt, deltaMI));
		    dc = (short)(dc * deltaMI);
		
		    dec.picture.stateTable.frame[blockType][row + 1][column + 1] = dc;
		}		
		
		dec.state.coefficients[0] = dc;
		
	}
	
	/**
	 * Adds a neighbour's saved AC values when acPredFlag is set: from above (sideFlag 1) entries 1
	 * to 7 receive the above block's saved predCoefA row, from the left the positions
	 * dec.tables.permute[1..7] receive the left block's predCoefB values. Chroma blocks read
	 * chromaCoefA or chromaCoefB of their own plane the same way.
	 */
	public static final void addAcPrediction(Frame2 dec, int blockIndex, short[] dc) {
		int column;
		int row;
		
		if (blockIndex < 4) {
			column = ((mbCol << 1) + (blockIndex & 0x01));
			row = (((mbRow << 1) + ((blockIndex & 0x02) >> 1)));
		} else {
			column = (mbCol);
			row = (mbRow);
		}
		
		if (acPredFlag != 0) {
			if (blockIndex < 4) {
				
				if (dec.picture.stateTable.sideFlag == 1) {
					for (int i = 1; i < 8; i++) {
						dc[i] += dec.picture.stateTable.predCoefA[row][column + 1][i - 1];
					}
				} else {
					
					for (int i = 1; i < 8; i++) {
						dc[dec.tables.permute[i]] += dec.picture.stateTable.predCoefB[row + 1][column][i - 1];
					}
				}
			} else {
				int type = blockIndex - 4;
				
				if (dec.picture.stateTable.sideFlag == 1) {
					for (int i = 1; i < 8; i++) {
						dc[i] += dec.picture.stateTable.chromaCoefA[type][row][column + 1][i - 1];
					}
				} else {
					
					for (int i = 1; i < 8; i++) {
						dc[dec.tables.permute[i]] += dec.picture.stateTable.chromaCoefB[type][row + 1][column][i - 1];
					}
				}
			}
		} 
		
		
	}
	
	/**
	 * Records this block's entries 1 to 7 in predCoefA and its entries at permute[1..7] in
	 * predCoefB (chromaCoefA and chromaCoefB for chroma) at its own padded cell [row+1][column+1],
	 * where the block to its right and the block below read them.
	 */
	public static final void saveAcPredictors(Frame2 dec, int blockIndex, short[] dc) {
		int column;
		int row;
		
		if (blockIndex < 4) {
			column = ((mbCol << 1) + (blockIndex & 0x01));
			row = (((mbRow << 1) + ((blockIndex & 0x02) >> 1)));
		} else {
			column = (mbCol);
			row = (mbRow);
		}
		
		if (blockIndex < 4) {
			for (int i = 1; i < 8; i++) {
				dec.picture.stateTable.predCoefA[row + 1][column + 1][i - 1] = dc[i];
				dec.picture.stateTable.predCoefB[row + 1][column + 1][i - 1] = dc[dec.tables.permute[i]];
			}
		}  else {
			int type = blockIndex - 4;
			for (int i = 1; i < 8; i++) {
				dec.picture.stateTable.chromaCoefA[type][row + 1][column + 1][i - 1] = dc[i];
				dec.picture.stateTable.chromaCoefB[type][row + 1][column + 1][i - 1] = dc[dec.tables.permute[i]];
			}
		}
		
		
	}

	/**
	 * Applies AC prediction rescaled by scaleMv when the predicting macroblock used a different
	 * quantizer, returning 1 if it did. The neighbour's quantizer comes from mvCols of the left
	 * macroblock for sideFlag 0 or the above one for sideFlag 1; only blocks whose predicting
	 * neighbour lies in another macroblock qualify (blocks 0, 1 and chroma from above, 0, 2 and
	 * chroma from the left), never block 3. All other cases return 0 and decodeBlock falls back to
	 * addAcPrediction.
	 */
	public static final int addScaledAcPrediction(Frame2 dec, int blockIndex, final short[] dc) {
		
		int v1 = currentQuant;
		int vi;
		
		if (dec.picture.stateTable.sideFlag != 1) {
			vi = dec.picture.mvCols[mbRow + 1][mbCol];
		} else {
			vi = dec.picture.mvCols[mbRow][mbCol + 1];
		}
		
		
		int column;
	    int row;
		
		if ((acPredFlag != 0) && (v1 != vi) && (blockIndex != 3)) {
			
			// At the top row or first column that neighbour macroblock does not exist, so no
			// scaling is done.
			if ((mbRow == 0) && (dec.picture.stateTable.sideFlag == 1)) return 0;
			if ((mbCol == 0) && (dec.picture.stateTable.sideFlag == 0)) return 0;
			if ((mbCol == 0) && (mbRow == 0)) return 0;
		
			if (blockIndex < 4) {
			 column = ((mbCol << 1) + (blockIndex & 0x01));
			 row = (((mbRow << 1) + ((blockIndex & 0x02) >> 1)));
			} else {
				column = (mbCol);
				row = (mbRow);
			}
			
			if (dec.picture.stateTable.sideFlag == 1) {
				switch (blockIndex) {
				case 0:
				case 1:
					for (int i = 1; i < 8; i++) {
						dc[i] += scaleMv(vi, v1, dec.picture.stateTable.predCoefA[row][column + 1][i - 1]);
					}
					return 1;
					
				case 4:
					for (int i = 1; i < 8; i++) {
						dc[i] += scaleMv(vi, v1, dec.picture.stateTable.chromaCoefA[0][row][column + 1][i - 1]);
					}	
					return 1;
					
				case 5:
					for (int i = 1; i < 8; i++) {
						dc[i] += scaleMv(vi, v1, dec.picture.stateTable.chromaCoefA[1][row][column + 1][i - 1]);
					}
					return 1;
					
				default:
					break;
				}
			} else {
				switch (blockIndex) {
				case 0:
				case 2:
					for (int i = 1; i < 8; i++) {
						dc[dec.tables.permute[i]] += scaleMv(vi, v1, dec.picture.stateTable.predCoefB[row + 1][column][i - 1]);
					}	
					return 1;
					
				case 4:
					for (int i = 1; i < 8; i++) {
						dc[dec.tables.permute[i]] += scaleMv(vi, v1, dec.picture.stateTable.chromaCoefB[0][row + 1][column][i - 1]);
					}
	
					return 1;
			
				case 5:
					for (int i = 1; i < 8; i++) {
						dc[dec.tables.permute[i]] += scaleMv(vi, v1, dec.picture.stateTable.chromaCoefB[1][row + 1][column][i - 1]);
					}
					return 1;
					
				default:
					break;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * For the above-left, left and above macroblocks whose stored mode is not 3 or 4, writes 1024
	 * into the DC entries this macroblock reads and zeroes the AC predictors it reads, so
	 * prediction from them uses those defaults. In the padded tables, 2 * mbRow and 2 * mbCol are
	 * the row and column just above and to the left of this macroblock's luma blocks.
	 */
	public static final void resetNeighbourPredictors(Frame2 dec) {
		
		if (!isSkipped(dec, mbRow - 1, mbCol - 1)) {
			dec.picture.stateTable.width[2 * mbRow][2 * mbCol] = 1024;
			dec.picture.stateTable.frame[0][mbRow][mbCol] = 1024;
			dec.picture.stateTable.frame[1][mbRow][mbCol] = 1024;
		}
		
		// The left neighbour supplies DC and left-side AC values for blocks 0 and 2 and for both
		// chroma blocks.
		if (!isSkipped(dec, mbRow, mbCol - 1)) {
			dec.picture.stateTable.width[2 * mbRow + 1][2 * mbCol] = 1024;
			dec.picture.stateTable.width[2 * mbRow + 2][2 * mbCol] = 1024;
			dec.picture.stateTable.frame[0][mbRow + 1][mbCol] = 1024;
			dec.picture.stateTable.frame[1][mbRow + 1][mbCol] = 1024;
			
			for( int i = 0; i < 7; i++) {
				dec.picture.stateTable.predCoefB[2 * mbRow + 1][2 * mbCol][i] = 0;
				dec.picture.stateTable.predCoefB[2 * mbRow + 2][2 * mbCol][i] = 0;
				dec.picture.stateTable.chromaCoefB[0][mbRow + 1][mbCol][i] = 0;
				dec.picture.stateTable.chromaCoefB[1][mbRow + 1][mbCol][i] = 0;
			}
		}
		
		// The above neighbour supplies DC and top-row AC values for blocks 0 and 1 and for both
		// chroma blocks.
		if (!isSkipped(dec, mbRow - 1, mbCol)) {
			dec.picture.stateTable.width[2 * mbRow][2 * mbCol + 1] = 1024;
			dec.picture.stateTable.width[2 * mbRow][2 * mbCol + 2] = 1024;
			dec.picture.stateTable.frame[0][mbRow][mbCol + 1] = 1024;
			dec.picture.stateTable.frame[1][mbRow][mbCol + 1] = 1024;
			
			for( int i = 0; i < 7; i++) {
				dec.picture.stateTable.predCoefA[2 * mbRow][2 * mbCol + 1][i] = 0;
				dec.picture.stateTable.predCoefA[2 * mbRow][2 * mbCol + 2][i] = 0;
				dec.picture.stateTable.chromaCoefA[0][mbRow][mbCol + 1][i] = 0;
				dec.picture.stateTable.chromaCoefA[1][mbRow][mbCol + 1][i] = 0;
			}
		}
		
	}
	
	/**
	 * Copies or interpolates one block of width blockWidth (8 or 16) at (x, y) of a plane with row
	 * length width, from dec.yBuffer at the vector-shifted position into dec.cBuffer. Vectors are
	 * in half samples: mv >> 1 is the whole part, rounded toward minus infinity, and mv & 1 the
	 * half step, so -3 means -2 whole plus a half, i.e. -1.5.
	 */
	public static final void predictMacroblockPartition(Frame2 dec, int sourceBase, int destIndex, int width, int blockWidth, int blockHeight, int x, int y, int mvx, int mvy, int component) {
		
		int mvxFull = mvx >> 1;
		int mvxHalf = mvx & 1;
		int mvyFull = mvy >> 1;
		int mvyHalf = mvy & 1;

		// Source offsets start from the sourceBase passed in (colStrides) and destination offsets
		// from destIndex (rowStrides) of the same plane, as predictMacroblock passes them.
		int sourceIndex = sourceBase + (width * (y + mvyFull)) + x + mvxFull;
		destIndex += (width * y) + x;
		
		// block size, rounding mode and half-pixel offsets select the interpolation
		switch ((((blockWidth == 8) ? 0 : 1) << 3) | (vopRoundingType << 2) | (mvyHalf << 1) | mvxHalf) {
		// Key bits: 8 for a 16-wide block, 4 for rounding type 1, 2 for a vertical half step and 1
		// for a horizontal one; a 16-wide block with vector (3, 2) and rounding 0 gives 8 + 1 = 9,
		// the horizontal 16x16 interpolator.
		case 0:
		case 4:
			copy8x8(dec, sourceIndex, destIndex, width);
			break;
			
		case 1:
			halfPixelH8x8(dec, sourceIndex, destIndex, width);
			break;
			
		case 2:
			halfPixelV8x8(dec, sourceIndex, destIndex, width);
			break;
			
		case 3:
			quarterPixel8x8(dec, sourceIndex, destIndex, width);
			break;
			
		case 5:
			halfPixelHAvg8x8(dec, sourceIndex, destIndex, width);
			break;
			
		case 6:
			halfPixelVAvg8x8(dec, sourceIndex, destIndex, width);
			break;
			
		case 7:
			quarterPixelAvg8x8(dec, sourceIndex, destIndex, width);
			break;
		
		case 8:
		case 12:
			copy16x16(dec, sourceIndex, destIndex, width);
			break;
			
		case 9:
			halfPixelH16x16(dec, sourceIndex, destIndex, width);
			break;
			
		case 10:
			halfPixelV16x16(dec, sourceIndex, destIndex, width);
			break;
			
		case 11:
			quarterPixel16x16(dec, sourceIndex, destIndex, width);
			break;
			
		case 13:
			halfPixelHAvg16x16(dec, sourceIndex, destIndex, width);
			break;
			
		case 14:
			halfPixelVAvg16x16(dec, sourceIndex, destIndex, width);
			break;
			
		case 15:
			quarterPixelAvg16x16(dec, sourceIndex, destIndex, width);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Builds the motion-compensated prediction of macroblock (column, row) in dec.cBuffer: luma
	 * with four 8x8 vectors in mode 2 or the block 0 vector over 16x16 otherwise, then both chroma
	 * planes as 8x8 blocks at half position and half row length with one derived vector.
	 */
	public static final void predictMacroblock(Frame2 dec, int column, int row, int blockMode) {
		
		int i = 0;
		int j, k, l, m, c;
		int bc = column + 1;
		int br = row + 1;
		int cwidth = dec.picture.flagsH;
		int dwidth = 8;
		int dheight = 8;
		
		column = column << 4;
		row = row << 4;
		
		if (blockMode == 2) {
			do {
				
				k = dec.picture.mvData[0][i][br][bc];
				l = dec.picture.mvData[1][i][br][bc];
				
				// Blocks 1 and 3 start 8 samples to the right, blocks 2 and 3 eight rows down.
				m = ((i & 1) << 3) + column;
				c = ((i & 2) << 2) + row;
				
				predictMacroblockPartition(dec, dec.colStrides[0], dec.rowStrides[0], cwidth, dwidth, dheight, m, c, k, l, 0);
				
				i++;
				
			} while (i < 4);
		} else {
			k = dec.picture.mvData[0][0][br][bc];
			l = dec.picture.mvData[1][0][br][bc];
			
			predictMacroblockPartition(dec, dec.colStrides[0], dec.rowStrides[0], cwidth, dwidth << 1, dheight << 1, column, row, k, l, 0);
		}
		
		k = column >> 1;
		l = row >> 1;
		
		if (blockMode == 2) {
			
			// Mode 2 chroma vector from the sum s of the four luma components: sign(s) *
			// (coefSumTable[|s| % 16] + (|s| / 16) * 2), so s 35 gives coefSumTable[3] + 4.
			i = dec.picture.mvData[0][0][br][bc] + dec.picture.mvData[0][1][br][bc] + dec.picture.mvData[0][2][br][bc] + dec.picture.mvData[0][3][br][bc];
			
			if (i == 0) { 
				j = 0;
			} else {
				if (i <= 0) {
					c = -1;
				} else {
					c = 1;
				}
				j = c * (dec.tables.coefSumTable[Math.abs(i) % 16] + Math.abs(i) / 16 * 2);
			}
			
			m = dec.picture.mvData[1][0][br][bc] + dec.picture.mvData[1][1][br][bc] + dec.picture.mvData[1][2][br][bc] + dec.picture.mvData[1][3][br][bc];
			
			if (m == 0) {
				m = 0;
			} else {
				if (m <= 0) {
					c = -1;
				} else {
					c = 1;
				}
				m = c * (dec.tables.coefSumTable[Math.abs(m) % 16] + Math.abs(m) / 16 * 2);
			}
			
		} else {
			j = dec.picture.mvData[0][0][br][bc];
			m = dec.picture.mvData[1][0][br][bc];
			// A single vector is halved with any fractional part turned into a half step: 6 gives
			// 3, 8 gives 4, and -3 gives -1 because -3 % 4 is nonzero and (-3 >> 1) | 1 = -1.
			j = (j % 4) != 0 ? ((j >> 1) | 1) : (j >> 1);
			m = (m % 4) != 0 ? ((m >> 1) | 1) : (m >> 1);
		}
		
		// Chroma rows are half as long as luma rows.
		cwidth = cwidth >> 1;
		
		predictMacroblockPartition(dec, dec.colStrides[1], dec.rowStrides[1], cwidth, dwidth, dheight, k, l, j, m, 1);
		predictMacroblockPartition(dec, dec.colStrides[2], dec.rowStrides[2], cwidth, dwidth, dheight, k, l, j, m, 2);
	}	
	
	/**
	 * Copies an 8x8 block from dec.yBuffer to dec.cBuffer; source and destination step by the same
	 * row length cIndex.
	 */
	public static final void copy8x8(Frame2 dec, int sourceBase, int cIndexBase, int cIndex) {
		int sourceIndex = sourceBase;
		int destIndex = cIndexBase;
		int width = cIndex;
		
		for (int i = 0; i < 8; i++) {
			dec.cBuffer[destIndex] = dec.yBuffer[sourceIndex];
			dec.cBuffer[destIndex + 1] = dec.yBuffer[sourceIndex + 1];
			dec.cBuffer[destIndex + 2] = dec.yBuffer[sourceIndex + 2];
			dec.cBuffer[destIndex + 3] = dec.yBuffer[sourceIndex + 3];
			dec.cBuffer[destIndex + 4] = dec.yBuffer[sourceIndex + 4];
			dec.cBuffer[destIndex + 5] = dec.yBuffer[sourceIndex + 5];
			dec.cBuffer[destIndex + 6] = dec.yBuffer[sourceIndex + 6];
			dec.cBuffer[destIndex + 7] = dec.yBuffer[sourceIndex + 7];
			sourceIndex += width;
			destIndex += width;
		}
		
	}	
	
	/**
	 * Averages each sample with its right neighbour, rounding up: 10 and 13 give (23 + 1) >> 1 =
	 * 12. One column past the block is read, so near the picture edge it reads border samples.
	 */
	public static final void halfPixelH8x8(Frame2 dec, int sourceBase, int cIndexBase, int cIndex) {
		
		int sourceIndex = sourceBase;
		int destIndex = cIndexBase;
		int width = cIndex;
		
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				dec.cBuffer[destIndex + j] = (byte)(((dec.yBuffer[sourceIndex + j]& 0xff) + (dec.yBuffer[sourceIndex + j + 1] & 0xff ) + 1) >> 1);
			}
			sourceIndex += width;
			destIndex += width;
		} 
	}
	
	/**
	 * Vertical form of halfPixelH8x8, averaging each sample with the one a row below and reading
	 * one row past the block.
	 */
	public static final void halfPixelV8x8(Frame2 dec, int sourceBase, int cIndexBase, int cIndex) {
		
		int sourceIndex = sourceBase;
		int i = cIndexBase;
		int width = cIndex;
		
		for (int j = 0; j < 8; j++) {
			for (int k = 0; k < 8; k++) {
				dec.cBuffer[i + k] = (byte)(((dec.yBuffer[sourceIndex + k] & 0xff) + (dec.yBuffer[sourceIndex + k + width] & 0xff) + 1) >> 1);
			}
			sourceIndex += width;
			i += width;
		}
	}	
	
	/**
	 * Averages each 2x2 neighbourhood with a +2 rounding term: 10, 13, 11 and 12 give 48 >> 2 =
	 * 12.
	 */
	public static final void quarterPixel8x8(Frame2 dec, int sourceBase, int cIndexBase, int cIndex) {
		
		int sourceIndex = sourceBase;
		int i = cIndexBase;
		int width = cIndex;
		
		for (int j = 0; j < 8; j++) {
			for (int k = 0; k < 8; k++) {
				dec.cBuffer[i + k] = (byte)(((dec.yBuffer[sourceIndex + k]& 0xff) + (dec.yBuffer[sourceIndex + k + 1]& 0xff) + (dec.yBuffer[sourceIndex + k + width]& 0xff)
						+ (dec.yBuffer[sourceIndex + k + width + 1]& 0xff) + 2) >> 2);
			}
			sourceIndex += width;
			i += width;
		}
	}
	
	/**
	 * Rounding type 1 form of halfPixelH8x8 without the rounding term: 10 and 13 give 23 >> 1 =
	 * 11.
	 */
	public static final void halfPixelHAvg8x8(Frame2 dec, int sourceBase, int cIndexBase, int cIndex) {
		
		int sourceIndex = sourceBase;
		int i = cIndexBase;
		int width = cIndex;
		
		for (int j = 0; j < 8; j++) {
			for (int k = 0; k < 8; k++) {
				dec.cBuffer[i + k] = (byte)(((dec.yBuffer[sourceIndex + k]& 0xff) + (dec.yBuffer[sourceIndex + k + 1]& 0xff)) >> 1);
			}
			sourceIndex += width;
			i += width;
		}
	}	
	
	/**
	 * Vertical counterpart of halfPixelHAvg8x8, also without a rounding term.
	 */
	public static final void halfPixelVAvg8x8(Frame2 dec, int sourceBase, int cIndexBase, int cIndex) {
		
		int sourceIndex = sourceBase;
		int i = cIndexBase;
		int width = cIndex;
		
		for (int j = 0; j < 8; j++) {
			for (int k = 0; k < 8; k++) {
				dec.cBuffer[i + k] = (byte)(((dec.yBuffer[sourceIndex + k]& 0xff) + (dec.yBuffer[sourceIndex + k + width]& 0xff)) >> 1);
			}
			sourceIndex += width;
			i += width;
		}
	}	
	
	/**
	 * Rounding type 1 form of the 2x2 average with +1 instead of +2: 10, 13, 11 and 12 give 47 >>
	 * 2 = 11.
	 */
	public static final void quarterPixelAvg8x8(Frame2 dec, int sourceBase, int cIndexBase, int cIndex) {
		
		int sourceIndex = sourceBase;
		int i = cIndexBase;
		int width = cIndex;
		
		for (int j = 0; j < 8; j++) {
			for (int k = 0; k < 8; k++) {
				dec.cBuffer[i + k] = (byte)(((dec.yBuffer[sourceIndex + k]& 0xff) + (dec.yBuffer[sourceIndex + k + 1]& 0xff) + (dec.yBuffer[sourceIndex + k + width]& 0xff)
						+ (dec.yBuffer[sourceIndex + k + width + 1]& 0xff) + 1) >> 2);
			}
			sourceIndex += width;
			i += width;
		}
	}
	
	/**
	 * 16x16 form of copy8x8, reached only for whole-macroblock luma prediction.
	 */
	public static final void copy16x16(Frame2 dec, int sourceBase, int cIndexBase, int cIndex) {
		int sourceIndex = sourceBase;
		int i = cIndexBase;
		int width = cIndex;
		
		for (int j = 0; j < 16; j++) {
			dec.cBuffer[i] = dec.yBuffer[sourceIndex];
			dec.cBuffer[i + 1] = dec.yBuffer[sourceIndex + 1];
			dec.cBuffer[i + 2] = dec.yBuffer[sourceIndex + 2];
			dec.cBuffer[i + 3] = dec.yBuffer[sourceIndex + 3];
			dec.cBuffer[i + 4] = dec.yBuffer[sourceIndex + 4];
			dec.cBuffer[i + 5] = dec.yBuffer[sourceIndex + 5];
			dec.cBuffer[i + 6] = dec.yBuffer[sourceIndex + 6];
			dec.cBuffer[i + 7] = dec.yBuffer[sourceIndex + 7];
			dec.cBuffer[i + 8] = dec.yBuffer[sourceIndex + 8];
			dec.cBuffer[i + 9] = dec.yBuffer[sourceIndex + 9];
			dec.cBuffer[i + 10] = dec.yBuffer[sourceIndex + 10];
			dec.cBuffer[i + 11] = dec.yBuffer[sourceIndex + 11];
			dec.cBuffer[i + 12] = dec.yBuffer[sourceIndex + 12];
			dec.cBuffer[i + 13] = dec.yBuffer[sourceIndex + 13];
			dec.cBuffer[i + 14] = dec.yBuffer[sourceIndex + 14];
			dec.cBuffer[i + 15] = dec.yBuffer[sourceIndex + 15];
			sourceIndex += width;
			i += width;
		}
	}
	
	/**
	 * 16x16 form of halfPixelH8x8, with the same rounding up.
	 */
	public static final void halfPixelH16x16(Frame2 dec, int sourceBase, int cIndexBase, int cIndex) {
		
		int sourceIndex = sourceBase;
		int i = cIndexBase;
		int width = cIndex;
		
		for (int j = 0; j < 16; j++) {
			for (int k = 0; k < 16; k++) {
				dec.cBuffer[i + k] = (byte)(((dec.yBuffer[sourceIndex + k]& 0xff) + (dec.yBuffer[sourceIndex + k + 1]& 0xff) + 1) >> 1);
			}
			sourceIndex += width;
			i += width;
		} 
	}
	
	/**
	 * 16x16 form of halfPixelV8x8, with the same rounding up.
	 */
	public static final void halfPixelV16x16(Frame2 dec, int sourceBase, int cIndexBase, int cIndex) {
		
		int sourceIndex = sourceBase;
		int i = cIndexBase;
		int width = cIndex;
		
		for (int j = 0; j < 16; j++) {
			for (int k = 0; k < 16; k++) {
				dec.cBuffer[i + k] = (byte)(((dec.yBuffer[sourceIndex + k]& 0xff) + (dec.yBuffer[sourceIndex + k + width]& 0xff) + 1) >> 1);
			}
			sourceIndex += width;
			i += width;
		}
	}	
	
	/**
	 * 16x16 form of quarterPixel8x8, with the +2 rounding term.
	 */
	public static final void quarterPixel16x16(Frame2 dec, int sourceBase, int cIndexBase, int cIndex) {
		
		int sourceIndex = sourceBase;
		int i = cIndexBase;
		int width = cIndex;
		
		for (int j = 0; j < 16; j++) {
			for (int k = 0; k < 16; k++) {
				dec.cBuffer[i + k] = (byte)(((dec.yBuffer[sourceIndex + k]& 0xff) + (dec.yBuffer[sourceIndex + k + 1]& 0xff)+ (dec.yBuffer[sourceIndex + k + width]& 0xff)
						+ (dec.yBuffer[sourceIndex + k + width + 1]& 0xff) + 2) >> 2);
			}
			sourceIndex += width;
			i += width;
		}
	}
	
	/**
	 * 16x16 form of halfPixelHAvg8x8, without a rounding term.
	 */
	public static final void halfPixelHAvg16x16(Frame2 dec, int sourceBase, int cIndexBase, int cIndex) {
		
		int sourceIndex = sourceBase;
		int i = cIndexBase;
		int width = cIndex;
		
		for (int j = 0; j < 16; j++) {
			for (int k = 0; k < 16; k++) {
				dec.cBuffer[i + k] = (byte)(((dec.yBuffer[sourceIndex + k]& 0xff) + (dec.yBuffer[sourceIndex + k + 1]& 0xff)) >> 1);
			}
			sourceIndex += width;
			i += width;
		}
	}	
	
	/**
	 * 16x16 form of halfPixelVAvg8x8, without a rounding term.
	 */
	public static final void halfPixelVAvg16x16(Frame2 dec, int sourceBase, int cIndexBase, int cIndex) {
		
		int sourceIndex = sourceBase;
		int i = cIndexBase;
		int width = cIndex;
		
		for (int j = 0; j < 16; j++) {
			for (int k = 0; k < 16; k++) {
				dec.cBuffer[i + k] = (byte)(((dec.yBuffer[sourceIndex + k]& 0xff) + (dec.yBuffer[sourceIndex + k + width]& 0xff)) >> 1);
			}
			sourceIndex += width;
			i += width;
		}
	}	
	
	/**
	 * 16x16 form of quarterPixelAvg8x8, with the +1 rounding term.
	 */
	public static final void quarterPixelAvg16x16(Frame2 dec, int sourceBase, int cIndexBase, int cIndex) {
		
		int sourceIndex = sourceBase;
		int i = cIndexBase;
		int width = cIndex;
		
		for (int j = 0; j < 16; j++) {
			for (int k = 0; k < 16; k++) {
				dec.cBuffer[i + k] = (byte)(((dec.yBuffer[sourceIndex + k]& 0xff) + (dec.yBuffer[sourceIndex + k + 1]& 0xff) + (dec.yBuffer[sourceIndex + k + width]& 0xff)
						+ (dec.yBuffer[sourceIndex + k + width + 1]& 0xff) + 1) >> 2);
			}
			sourceIndex += width;
			i += width;
		}
	}
		
	/**
	 * Copies the visible picture into one planar array: dheight rows of dec.picture.width luma
	 * samples taken every dwidth bytes from indexData[0], then half as many half-width rows of
	 * each chroma plane from indexData[1] and indexData[2] with half the row step. The array needs
	 * width * height * 3 / 2 bytes; for 320x240 that is 76800 + 38400 = 115200, the size allocated
	 * when data is null.
	 */
	public static final void outputFrame(Frame2 dec, int[] indexData, int dwidth, int dheight, byte[] data) {
		
		int pixelIndex;
		int count;
		int yBaseIndex;
		int uBaseIndex;
		int vBaseIndex;
		int common = dec.picture.width;
		
		if (null == data) { // check for an application supplied buffer
			outputBuffer = new byte[(common * dheight) + ((common * dheight) >> 1)];
		} else {
			outputBuffer = data;
		}
		
		yBaseIndex = indexData[0];
		pixelIndex = 0;
		count = common;
		
		for (int i = 0; i < dheight; i++) {
			System.arraycopy(dec.cBuffer, yBaseIndex, outputBuffer, pixelIndex, count);
			yBaseIndex += dwidth;
			pixelIndex += count;
		}
		
		yBaseIndex = dwidth >> 1;
		uBaseIndex = indexData[1];
		common = common >> 1;
		for (int j = 0; j < (dheight >> 1); j++) {
			System.arraycopy(dec.cBuffer, uBaseIndex, outputBuffer, pixelIndex, common);
			uBaseIndex += yBaseIndex;
			pixelIndex += common;
		}
		
		vBaseIndex = indexData[2];
		for (int k = 0; k < (dheight >> 1); k++) {
			System.arraycopy(dec.cBuffer, vBaseIndex, outputBuffer, pixelIndex, common);
			vBaseIndex += yBaseIndex;
			pixelIndex += common;
		}
	}
	
	/**
	 * Returns the array last filled by outputFrame, or null if no picture has been output yet.
	 */
	public static final byte[] getOutputBuffer() {
		return outputBuffer;
	}
	
	/**
	 * Decodes one coefficient token for decodeBlock into tokenState. Entries from decodeSizeA hold
	 * the end flag in bit 12, the run in bits 6 to 11 and the level in bits 0 to 5, and a sign bit
	 * follows in the stream with 1 meaning negative; an entry of 4162 means flag 1, run 1, level
	 * 2. An entry equal to 7167 starts the escape handled by the switch.
	 */
	private static void decodeCoefValueA(Frame2 dec) throws InterruptedException {
		Size k1;
		
		k1 = decodeSizeA(dec, peekBits(dec, 12));
		
		if (k1 == null) {
			tokenState.x = tokenState.z = tokenState.y = -1;
			return;
		}
		if (k1.width == 7167) 
		{
			
			// After an escape, a 0 bit (one bit consumed) adds contextCostA(flag, run) to the
			// level of a second table code, 10 adds contextCostC(flag, level) + 1 to its run, and
			// 11 reads the flag, run and a 12-bit level directly between marker bits.
			switch (peekBits(dec, 2)) {
			case 0: // 00
			case 1: // 01
				skipBits(dec, 1);
				k1 = decodeSizeA(dec, peekBits(dec, 12));
				
				if (k1 == null) {
					tokenState.x = tokenState.z = tokenState.y = -1;
					return;
				}
			
				tokenState.y =   (k1.width >> 6) & 0x3F;
				tokenState.x = (k1.width >> 12) & 1;
				tokenState.z = ((k1.width      ) & 0x3F) + 
					contextCostA(dec, tokenState.x, tokenState.y);
				tokenState.z = (readBits(dec, 1) == 0) ? tokenState.z : -tokenState.z;
				break;
				
			case 2: // 10
				skipBits(dec, 2);
				k1 = decodeSizeA(dec, peekBits(dec, 12));
				
				if (k1 == null) {
					tokenState.x = tokenState.z = tokenState.y = -1;
					return;
				}
			
				tokenState.z = (k1.width      ) & 0x3F;
				tokenState.x = (k1.width >> 12) & 1;
				tokenState.y = ((k1.width >> 6) & 0x3F) + 
					contextCostC(dec, tokenState.x, tokenState.z) + 1;
				tokenState.z = (readBits(dec, 1) == 0) ? tokenState.z : -tokenState.z;
				break;
				
			case 3: // 11
				skipBits(dec, 2);
				tokenState.x =   readBits(dec, 1);
				tokenState.y =   readBits(dec, 6);
				
				
				readBit(dec); // marker bit
				// The 12-bit level is two's complement: 0xFFE has bit 11 set and extends to -2,
				// while 0x7FF stays 2047.
				tokenState.z = readBits(dec, 12);
				tokenState.z = ((tokenState.z & 0x800) == 0) ? tokenState.z : (tokenState.z | 0xFFFFF000); // sign extend
				readBit(dec); // marker bit
				
				break;
				
			default:
				break;
			}
		} 
		else 
		{
			tokenState.y = (k1.width >> 6) & 0x3F;
			tokenState.x = (k1.width >> 12) & 1;
			
			if (readBits(dec, 1) == 0) {
				tokenState.z = (k1.width & 0x3F);
			} else {
				tokenState.z = -(k1.width & 0x3F);
			}
		}
	}
	
	/**
	 * Counterpart for decodeCoefs with decodeSizeB entries, which hold the run in bits 4 to 11 and
	 * the level in bits 0 to 3 with the end flag still in bit 12; escapes add contextCostB to the
	 * level or contextCostD plus one to the run.
	 */
	private static void decodeCoefValueB(Frame2 dec) throws InterruptedException {
		Size k1;
		
		k1 = decodeSizeB(dec, peekBits(dec, 12));
		if (k1 == null) {
			tokenState.x = tokenState.z = tokenState.y = -1;
			return;
		}
		
		if (k1.width == 7167)
		{
			switch (peekBits(dec, 2)) {
			case 0: // 00
			case 1: // 01
				skipBits(dec, 1);
				
				k1 = decodeSizeB(dec, peekBits(dec, 12));
				if (k1 == null) {
					tokenState.x = tokenState.z = tokenState.y = -1;
					return;
				}
				
				tokenState.y = (k1.width >> 4) & 0xFF;
				tokenState.x = (k1.width >> 12) & 1;
				tokenState.z = (k1.width & 0xF) + 
					contextCostB(dec, tokenState.x, tokenState.y);
				tokenState.z = (readBits(dec, 1) == 0) ? tokenState.z : -tokenState.z;
				break;
					
			case 2: // 10
				skipBits(dec, 2);
				
				k1 = decodeSizeB(dec, peekBits(dec, 12));
				if (k1 == null) {
					tokenState.x = tokenState.z = tokenState.y = -1;
					return;
				}			
				
				tokenState.z = (k1.width      ) & 0xF;
				tokenState.x = (k1.width >> 12) & 1;
				tokenState.y = ((k1.width >> 4) & 0xFF) + 
					contextCostD(dec, tokenState.x, tokenState.z) + 1;
				tokenState.z = (readBits(dec, 1) == 0) ? tokenState.z : -tokenState.z;
				break;
			
			case 3: // 11
				skipBits(dec, 2);
				tokenState.x =   readBits(dec, 1);
				tokenState.y =   readBits(dec, 6);
				readBit(dec); // marker bit
				tokenState.z =   readBits(dec, 12);
				tokenState.z = ((tokenState.z & 0x800) == 0) ? tokenState.z : (tokenState.z | 0xFFFFF000); // sign extend
				readBit(dec); // marker bit
				break;
				
			default:
				break;
			}
		} 
		else 
		{
			tokenState.y = (k1.width >> 4) & 0xFF;
			tokenState.x = (k1.width >> 12) & 1;
			tokenState.z = (k1.width & 0xF);
			tokenState.z = (readBits(dec, 1) == 0) ? tokenState.z : -tokenState.z;
		}
	}
	
	/**
	 * Amount the first escape adds to the level, chosen by end flag and run: with flag 0, run 0
	 * gives 27, run 5 gives 3 and runs above 14 give 0; with flag 1, run 0 gives 8 and runs above
	 * 20 give 0.
	 */
	private static int contextCostA(Frame2 dec, int bit, int bits) {
		int value;
		if (bit == 0) {
			if (bits ==  0) {
				value = 27;
			} else if (bits ==  1) {
				value = 10;
			} else if (bits ==  2) {
				value = 5;
			} else if (bits ==  3) {
				value = 4;
			} else if (bits <=  7) {
				value = 3;
			} else if (bits <=  9) {
				value = 2;
			} else if (bits <=  14) {
				value = 1;
			} else {
				value = 0;
			}
		} else {
			if (bits ==  0) {
				value = 8;
			} else if (bits ==  1) {
				value = 3;
			} else if (bits <=  6) {
				value = 2;
			} else if (bits <=  20) {
				value = 1;
			} else {
				value = 0;
			}
		}
		
		return value;
	}
	
	/**
	 * Level offset for decodeCoefValueB: with flag 0, run 0 adds 12 and runs above 26 add 0; with
	 * flag 1, run 0 adds 3 and runs above 40 add 0.
	 */
	private static int contextCostB(Frame2 dec, int bit, int bits) {
		int value;
		if (bit == 0) {
			if (bits ==  0) {
				value = 12;
			} else if (bits ==  1) {
				value = 6;
			} else if (bits ==  2) {
				value = 4;
			} else if (bits <=  6) {
				value = 3;
			} else if (bits <=  10) {
				value = 2;
			} else if (bits <=  26) {
				value = 1;
			} else {
				value = 0;
			}
		} else {
			if (bits ==  0) {
				value = 3;
			} else if (bits ==  1) {
				value = 2;
			} else if (bits <=  40) {
				value = 1;
			} else {
				value = 0;
			}
		}
		
		return value;
	}
	
	/**
	 * Amount the second escape adds to the run, chosen by end flag and level: with flag 0, level 1
	 * gives 14 and levels above 10 give 0; with flag 1, level 1 gives 20 and levels above 3 give
	 * 0; the caller adds one more.
	 */
	private static int contextCostC(Frame2 dec, int bit, int bits) {
		int value;
		if (bit == 0) {
			if (bits ==  1) {
				value = 14;
			} else if (bits ==  2) {
				value = 9;
			} else if (bits ==  3) {
				value = 7;
			} else if (bits ==  4) {
				value = 3;
			} else if (bits ==  5) {
				value = 2;
			} else if (bits <=  10) {
				value = 1;
			} else {
				value = 0;
			}
		} else {
			if (bits ==  1) {
				value = 20;
			} else if (bits ==  2) {
				value = 6;
			} else if (bits ==  3) {
				value = 1;
			} else {
				value = 0;
			}			
		}
		
		return value;
	}
	
	/**
	 * Run offset for decodeCoefValueB: with flag 0, level 1 gives 26 and levels above 6 give 0;
	 * with flag 1, level 1 gives 40, level 2 gives 1 and others 0.
	 */
	private static int contextCostD(Frame2 dec, int bit, int bits) {
		int value;
		if (bit == 0) {
			if (bits ==  1) {
				value = 26;
			} else if (bits ==  2) {
				value = 10;
			} else if (bits ==  3) {
				value = 6;
			} else if (bits == 4) {
				value = 2;
			} else if (bits <=  6) {
				value = 1;
			} else {
				value = 0;
			}
		} else {
			if (bits ==  1) {
				value = 40;
			} else if (bits ==  2) {
				value = 1;
			} else {
				value = 0;
			}			
		}
		
		return value;
	}
	
	/**
	 * Looks up a coefficient code from a 12-bit peek: values from 512 index tableN by the top
	 * seven bits minus 16, values from 128 index tableO by the top ten bits minus 32, values from
	 * 8 index tableP by the value minus 8, and the entry's height bits are then consumed. Below 8
	 * it returns null and consumes nothing. Example: 2560 >> 5 = 80 selects entry 64 of tableN.
	 */
	private static Size decodeSizeA(Frame2 dec, int value) throws InterruptedException {
		Size k1;
	
		if (value >= 512) {
			value = value >> 5; // table index
			k1 = dec.tables.tableN[value - 16];
		} else if (value >= 128) {
			value = value >> 2; // table index
			k1 = dec.tables.tableO[value - 32];
		} else if (value >= 8) { 
			k1 = dec.tables.tableP[value - 8];
		} else {
			return null;
		}
		
		skipBits(dec, k1.height);
		return k1;
	}
	
	/**
	 * Same three-range lookup with tableQ, tableR and tableT, serving decodeCoefValueB.
	 */
	private static Size decodeSizeB(Frame2 dec, int value) throws InterruptedException {
		Size k1;
	
		if (value >= 512) {
			value = value >> 5; // table index
			k1 = dec.tables.tableQ[value - 16];
		} else if (value >= 128) {
			value = value >> 2; // table index
			k1 = dec.tables.tableR[value - 32];
		} else if (value >= 8) { 
			k1 = dec.tables.tableT[value - 8];
		} else {
			return null;
		}
		
		skipBits(dec, k1.height);
		return k1;
	}
	
}
