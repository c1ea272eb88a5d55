<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/">
		<html><body><ul>
			<xsl:for-each select="items/item"><li><xsl:value-of select="."/></li></xsl:for-each>
		</ul></body></html>
	</xsl:template>
</xsl:stylesheet>
