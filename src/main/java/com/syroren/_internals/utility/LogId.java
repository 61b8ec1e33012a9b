/*
 * Generates 64-bit log ids from one synchronized singleton. Each id packs a 31-bit seconds
 * timestamp, a 4-bit terminal code, an 18-bit hash of a random UUID fixed for the process, and a
 * 10-bit counter. After 1023 ids the counter resets to 0 and the timestamp moves to the current
 * second or one past the last used, whichever is later.
 */
package com.syroren._internals.utility;

import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;

import java.util.UUID;

public final class LogId {

	public static long generate() {
		return instance.makeId();
	}

	private final class Terminal {
		static final int ANDROID = 1;
	}

	private LogId() {
		try {
			// If hashing fails, the hash field keeps its initial 0.
			mDeviceHashID = genHashNum(UUID.randomUUID().toString().getBytes());
		} catch (Throwable e) {
			Log.e("LogId", Trace.method("LogId")
							.msg("Failed constructing IDGenerator")
							.info("exception", e.getMessage())
			);
		}
	}



	private synchronized long makeId() {

		//循环计数器用尽后, 重新取以秒为单位的当前时间
		// At least one second past the last, so a loop that ends within a second repeats no ID.
		if(mCurrLoopCnt >= MAX_10BIT_NUM - 1){
			mBeginTime = Math.max(System.currentTimeMillis()/1000, mBeginTime + 1);
			mCurrLoopCnt = 0;
		}

		/*
		 * 组合各部分数据位:
		 * ---------------------------------------------------------------
		 * |   31bit    |  4bit  |    18bit    |      10bit      |
		 * |  时间(秒)  |  终端  |   机器ID    |   循环计数器    |
		 * ---------------------------------------------------------------
		 */
		long resID = 0;
		resID |= (mBeginTime << 32) & 0x7fffffff00000000L;
		resID |= (Terminal.ANDROID << 28) & 0xfffffffff0000000L;
		resID |= (mDeviceHashID << 10) & 0xffffc00L;
		// For example, counter 5 fills the low bits with 5, the hash sits in bits 10 to 27, and
		// the terminal code 1 sets bit 28.
		resID |= mCurrLoopCnt & (MAX_10BIT_NUM - 1);

		++mCurrLoopCnt;

		return resID;
	}

	private long genHashNum(byte strBytes[]) {
		if (strBytes == null || strBytes[0] == '\0') {
			return 0;
		}

		long resHash = 5381;
		// Starts at 5381 and, for each byte, multiplies by 33 and then XORs in the byte; the
		// remainder keeps 18 bits.
		for (int i = 0, len = strBytes.length; i <len; resHash ^= strBytes[i], ++i)  {
			resHash *= 33;
		}
		resHash %= MAX_18BIT_NUM;

		return resHash;
	}

	private long mBeginTime = System.currentTimeMillis()/1000;
	private long mDeviceHashID = 0;
	private long mCurrLoopCnt = 0;

	private static final long MAX_10BIT_NUM = 0x400;
	private static final long MAX_18BIT_NUM = 0x40000;

	private static final LogId instance = new LogId();

}
