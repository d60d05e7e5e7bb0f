// The PDF view: shows the page's document.pdf with pdf.js (pdfjs-dist, unpacked beside this file at
// build time) in #viewer, and its progress or failure in #status.
import * as pdfjsLib from "./build/pdf.mjs";
import { EventBus, PDFLinkService, PDFViewer } from "./web/pdf_viewer.mjs";

const here = new URL("./", import.meta.url);
pdfjsLib.GlobalWorkerOptions.workerSrc = new URL("build/pdf.worker.mjs", here).href;

const container = document.getElementById("container");
const status = document.getElementById("status");
const title = document.querySelector('meta[name="cysara-title"]')?.content ?? "";

const eventBus = new EventBus();
const linkService = new PDFLinkService({ eventBus });
const viewer = new PDFViewer({ container, viewer: document.getElementById("viewer"), eventBus, linkService });
linkService.setViewer(viewer);
eventBus.on("pagesinit", () => { viewer.currentScaleValue = "page-width"; });
window.addEventListener("resize", () => { viewer.currentScaleValue = "page-width"; });

try {
  const task = pdfjsLib.getDocument({
    url: new URL("document.pdf", document.baseURI).href,
    cMapUrl: new URL("cmaps/", here).href,
    cMapPacked: true,
    standardFontDataUrl: new URL("standard_fonts/", here).href,
    wasmUrl: new URL("wasm/", here).href,
  });
  task.onProgress = ({ loaded, total }) => {
    if (total > 0) status.textContent = `${Math.round((100 * loaded) / total)} %`;
  };
  const pdf = await task.promise;
  viewer.setDocument(pdf);
  linkService.setDocument(pdf);
  if (title) document.title = title;
  status.hidden = true;
} catch (error) {
  status.textContent = String(error?.message ?? error);
}
