module counter #(parameter integer DIV = 24) (
    input  wire       clk,
    output wire [3:0] led
);
    reg [DIV+3:0] count = 0;
    always @(posedge clk) count <= count + 1'b1;
    assign led = count[DIV+3:DIV];
endmodule
