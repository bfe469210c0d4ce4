package app.wms2;

import android.content.Context;

import ows.CapabilitiesReader;
import ows.CapabilitiesRequest;
import ows.ViewUtils;
import log.Logger;
import log.LoggerFactory;

import java.io.IOException;

/**
 * WMS client whose capabilities documents are parsed by WmsCapabilitiesReader.
 */
public class WmsClient2 extends ViewUtils {

	private static final Logger logger = LoggerFactory.getLogger(WmsClient2.class);

  public WmsClient2(String url, String version, Context context) {
  	super(url, version, context);
  }


	@Override
	protected CapabilitiesReader createReader() {
		return new WmsCapabilitiesReader();
	}


	@Override
	public CapabilitiesRequest.Type getType() {
		return CapabilitiesRequest.Type.WMS;
	}


	/**
	 * The cast relies on createReader, whose reader builds WmsCapabilities on every parse path.
	 */
	public WmsCapabilities getCapabilities() throws IOException {
		return (WmsCapabilities) super.loadCapabilities();
	}

  
}
