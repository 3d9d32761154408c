<?xml version="1.0" encoding="UTF-8"?>
<!-- IPC-175x v1.0 -> v1.1: version, category lock and supplier fields -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8"/>

	<!-- Every node that no rule names is copied unchanged -->
	<xsl:template match="@*|node()">
		<xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
	</xsl:template>

	<!-- The root MainDeclaration becomes version 1.1 -->
	<xsl:template match="/*[local-name()='MainDeclaration']">
		<xsl:copy>
			<xsl:apply-templates select="@*"/>
			<xsl:attribute name="version">1.1</xsl:attribute>
			<xsl:apply-templates select="node()"/>
		</xsl:copy>
	</xsl:template>

	<!-- Category lock: fieldLock="true" unless the Response has one already -->
	<xsl:template match="*[local-name()='Response']">
		<xsl:copy>
			<xsl:attribute name="fieldLock">true</xsl:attribute>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

	<!-- Supplier fields: every ProductID carries version and manufacturingSite, input values kept -->
	<xsl:template match="*[local-name()='ProductID']">
		<xsl:copy>
			<xsl:attribute name="version"/>
			<xsl:attribute name="manufacturingSite"/>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>
</xsl:stylesheet>
