/*
 * Checks ECC connectivity by asking ECC to identify one fixed test update for the Service Station
 * product, with up to three attempts.
 */
package com.ibm.servicestation.connectivity.ecc;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;

public class TransactionTest {
    static final String COPYRIGHT = "Example Corp Confidential\n" + 
                    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
                    "(C) Copyright Example Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	public TransactionTest() {}
	
	public void testECCTransaction() throws ECCException {
		logger.debug("Ordering test update....");

		int MAXATTEMPTS = 3;
		// Each attempt builds a fresh UpdateOrderContext, and a success breaks out at once. Only
		// the third failure's ECCException reaches the caller; for example, fail, fail, succeed
		// returns normally. No pause is taken between attempts.
		for (int i=1; i<=MAXATTEMPTS; i++) {
			try {
			UpdateOrderContext uoc = new UpdateOrderContext();

			String updateId = "ptf/2.0.0.0-STG-SSTN-TEST";

			Identity subject = new Identity();
			subject.setProduct("ibm/Other software/Service Station");
			
			String[] updateIds = {updateId};
			
			uoc.setUpdateIds(updateIds);
			uoc.setIncludeData(true);
			uoc.setIncludeMetaData(true);
			uoc.setIncludeUpdateIdExpansionDetail(true);

			uoc.setSubject(subject);

			Identity id = new Identity();
			id.setName("Service Station");
			id.setVersion("2.0.0");
			uoc.setSubmitter(id);

			uoc.identifyUpdates();
			logger.debug("Transaction succeeded in attempt " + i);
			break;
			
			} catch (ECCException e) {
				logger.error("Transaction failed attempt " + i + " : " + e);
				if (i >= MAXATTEMPTS) throw e;
			}
		}
	}
}
