/*
 * A WMS source: it supplies WmsCapabilitiesReader as its parser and reports its type as WMS. It
 * returns the loaded capabilities as WmsCapabilities. The version passed to Source decides which
 * reader parse uses.
 */
package app.wms2;

import android.content.Context;

import ows.CapabilitiesParser;
import ows.Source;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

public class WmsClient2 extends Source {

	private static final Logger logger = LoggerFactory.getLogger(WmsClient2.class);

  public WmsClient2(String url, String version, Context context) {
  	super(url, version, context);
  }


	@Override
	protected CapabilitiesParser createParser() {
		return new WmsCapabilitiesReader();
	}


	@Override
	public Source.SourceType getType() {
		return Source.SourceType.WMS;
	}


	/**
	 * The cast relies on createParser, whose reader builds WmsCapabilities on every parse path.
	 */
	public WmsCapabilities getCapabilities() throws IOException {
		return (WmsCapabilities) super.load();
	}

  
}
