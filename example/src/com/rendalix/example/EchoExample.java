package com.rendalix.example;

import com.rendalix.base.BaseEchoMessage;
import com.rendalix.base.BaseEchoResponse;
import com.rendalix.spi.config.SPIConfig;
import com.rendalix.spi.transport.Carrier;
import com.rendalix.spi.transport.TransportPool;

/**
 * Sends one echo to the MOA Server (or its stand-in) and prints what comes back.
 * Argument: the configuration file, by default example/spiconfig.xml.
 */
public class EchoExample {

	public static void main(String[] args) throws Exception {
		SPIConfig.initializeConfig(args.length > 0 ? args[0] : "example/spiconfig.xml");

		BaseEchoResponse response = Carrier.getInstance().doTransport(new BaseEchoMessage());
		System.out.println("return code:    " + response.getReturnCode());
		System.out.println("transaction no: " + response.getBaseRhdr().getTransactionNo());

		TransportPool pool = TransportPool.getInstance();
		System.out.println(pool.getPoolStatus());
		pool.shutDownPool();
	}
}
