`timescale 1ns/1ps
module counter_tb;
    logic clk = 0;
    wire [3:0] led;
    counter #(.DIV(1)) dut (.clk(clk), .led(led));
    always #5 clk = ~clk;
    initial begin
        repeat (6) @(posedge clk);
        #1 if (led !== 4'd3) $fatal(1, "led should show 3 after 6 clocks, got %0d", led);
        $display("PASS");
        $finish;
    end
endmodule
