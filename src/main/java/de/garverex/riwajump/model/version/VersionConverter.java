package de.garverex.riwajump.model.version;

import org.jdom2.Document;

public interface VersionConverter
{
	/**
	 * Order matters: callers walk this array front to back and stop at the first converter whose
	 * newVersionNumber exceeds the target. Entries must therefore stay sorted by ascending
	 * newVersionNumber.
	 */
	public final static VersionConverter[] CONVERTERS = { new VConv_Java_5_to_6( ), new VConv_Prj_V0_V1( ), new VConv_Prj_V1_V2( ),
														  new VConv_Prj_V2_V3( ), new VConv_Prj_V3_V4( ), new VConv_Prj_V4_V5( ),
														  new VConv_Prj_V7_V8( ), new VConv_Prj_V8_V9( ), new VConv_Prj_V10_V11( ),
														  new VConv_Prj_V11_V12( ), new VConv_Prj_V12_V13( ), new VConv_Prj_V13_V14( ),
														  new VConv_Prj_V14_V15( ), new VConv_Prj_V15_V16( ), new VConv_Prj_V16_V17( ),
														  new VConv_Prj_V17_V18( ), new VConv_Prj_V18_V19( ), new VConv_Prj_V19_V20( ) };

	/** version number this converter converts from. */
	abstract int oldVersionNumber( );

	/** version number this converter converts into. */
	abstract int newVersionNumber( );

	/** appropriate version name for version number in {@link #oldVersionNumber()} */
	abstract String oldVersionName( );

	/** whether <code>document</code> needs this conversion. */
	public abstract boolean needsConversion( Document document );

    /** converts the contained information elements of <code>document</code>. */
	public abstract void convert( Document document );

    /** true if unconvert-function is supported */
    public boolean supportsUnconvert( );
    
	/** reverts the conversion of the contained information elements of <code>document</code>. */
	public abstract void unconvert( Document document );
}
