/*
 * Serves XML pages either untransformed, for the browser to apply XSLT, or transformed on the
 * server into HTML, choosing per request from the User-Agent header. The container calls init
 * first, which stores the ServletContext; transform later needs it to map URIs to files. doFilter
 * asks browserSupportsXSLT and either hands the request to the chain with a text/xml type or calls
 * transform. transform loads the XML file and the .xsl file with the same base name and writes the
 * result to the response writer.
 */
package filters;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XSLTFilter implements Filter {

	/**
	 * Set only in init; the server-side branch dereferences it in transform.
	 */
	private ServletContext context;

	public XSLTFilter() {
	}

	public void destroy() {
		System.out.println("In filter destroy()");
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		System.out.println("In filter doFilter()");
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		// Extract the User-agent string from the header
		String userAgent = req.getHeader("user-agent");
		System.out.println("User-agent: " + userAgent);
		// Check whether the user agent supports XSLT
		if (browserSupportsXSLT(userAgent)) {
			// Pass the XML on unchanged so the browser performs the transformation
			System.out.println("Transforming in the browser");
			resp.setContentType("text/xml");
			chain.doFilter(request, response);
		} else {
			// Perform the transformation here and send back XHTML
			try {
				System.out.println("Transforming on the server");
				// This branch never calls chain.doFilter, so the downstream resource is skipped
				// and the filter writes the whole response.
				transform(req, resp);
			} catch (Exception e) {
				// Any failure, including TransformerException and IOException, reaches the
				// container as a ServletException.
				throw new ServletException(e);
			}
		}
	}

	public void init(FilterConfig config) throws ServletException {
		System.out.println("In filter init()");
		context = config.getServletContext();
	}

	/**
	 * This method uses a minimal approach to establish whether XSLT is supported.
	 *
	 * @param userAgent The client's user-agent
	 * @return true if the client supports XSLT; else false
	 */
	private boolean browserSupportsXSLT(String userAgent) {
		// Check for a NULL user-agent
		boolean supports = false;
		// A missing header yields false, so the server-side transform is used.
		if (userAgent == null) {
			return supports;
		}
		// Check for IE 7.x
		if (userAgent.indexOf("MSIE 7") != -1) {
			// Substring match only: "Mozilla/4.0 (compatible; MSIE 7.0)" gives true, while every
			// other agent gives false.
			supports = true;
		}
		return supports;
	}

	/**
	 * This method transforms the XML on the server side and serves up the
	 * transformed XHTML result. The original request URI is used to reference
	 * the appropriate XML and XSLT resources.
	 *
	 * @param req
	 *            The HTTP request
	 * @param res
	 *            The HTTP response
	 * @throws IOException
	 * @throws ServletException
	 * @throws TransformerException
	 */
	public void transform(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException, TransformerException {
		res.setContentType("text/html");
		// The content type is set before getWriter so that it governs the writer's encoding.
		PrintWriter out = res.getWriter();
		// Obtain the requested URI and use it to form the appropriate
		// XSL filename.
		String xmlURI = req.getRequestURI();
		// This is the last dot in the URI, the one before the extension, so /app/docs/page.xml
		// gives /app/docs/page.xsl.
		int index = xmlURI.lastIndexOf('.');
		if (index == -1) {
			throw new ServletException("bad URI: " + xmlURI);
		}
		String xslURI = xmlURI.substring(0, index);
		xslURI += ".xsl";

		// Strip the context path and use the rest to form the
		// actual resource pathnames
		index = req.getContextPath().length();
		// The context path is empty at the root, so relURIStart is 0 and the whole URI is kept;
		// for /app/docs/page.xml relURIStart is 4, leaving /docs/page.xml.
		int relURIStart = xmlURI.indexOf('/', index);
		String xmlRelURI = xmlURI.substring(relURIStart);
		// The same offset works because xslURI keeps xmlURI's characters up to the dot.
		String xslRelURI = xslURI.substring(relURIStart);
		String xmlRealPath = context.getRealPath(xmlRelURI);
		String xslRealPath = context.getRealPath(xslRelURI);

		// Instantiate a transform processor
		TransformerFactory factory = TransformerFactory.newInstance();

		// Obtain transformation inputs
		StreamSource source = new StreamSource(new File(xmlRealPath));
		StreamSource xsl = new StreamSource(new File(xslRealPath));
		StreamResult result = new StreamResult(out);

		// Perform transformation
		Transformer tformer = factory.newTransformer(xsl);
		// The output goes straight into the response writer.
		tformer.transform(source, result);
	}

}
